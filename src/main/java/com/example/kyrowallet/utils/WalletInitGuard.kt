/*
 * Keeps one mutable flag in a singleton object shared process-wide.
 */
package com.example.kyrowallet.utils

object WalletInitGuard {
    /**
     * Starts false until some caller sets it.
     */
    var done = false
}
