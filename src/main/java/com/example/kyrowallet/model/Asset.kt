/*
 * Immutable record of an asset's balance, USD price, chain and contract details.
 */
package com.example.kyrowallet.model

data class Asset(
    val symbol: String,
    val balance: Double,
    val usdPrice: Double,
    val iconUrl: String,
    val type: String,
    val chain: String,
    val contract: String,
    val decimals: Int
)
