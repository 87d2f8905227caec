/*
 * Turns a per-item content-type function into an index-based one by first looking up the item in
 * the list.
 */
package com.example.kyrowallet.ui

class LazyItemContentType(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
