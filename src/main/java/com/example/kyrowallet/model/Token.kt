/*
 * Immutable token record with balance, USD price and an integer icon field.
 */
package com.example.kyrowallet.model

data class Token(
    val symbol: String,
    val balance: Double,
    val usdPrice: Double,
    val iconRes: Int
)
