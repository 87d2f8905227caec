/*
 * Quote reply made of an integer code and QuoteData that may be null.
 */
package com.example.kyrowallet.ui.swap

data class QuoteResponse(
    val code: Int,
    val data: QuoteData?,
)
