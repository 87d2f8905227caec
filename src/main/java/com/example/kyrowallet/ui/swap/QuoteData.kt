/*
 * Holds a quote's outAmount as a nullable string, so callers must handle null.
 */
package com.example.kyrowallet.ui.swap

data class QuoteData(
    val outAmount: String?,
)
