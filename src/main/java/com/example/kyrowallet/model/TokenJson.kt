/*
 * Immutable token descriptor with six required identity fields, then optional metadata and links.
 */
package com.example.kyrowallet.model

/**
 * Omitted optional fields become null, fallbackPrice defaults to 0.0 and enabled defaults to true.
 */
data class TokenJson(
    val name: String,
    val symbol: String,
    val contract: String,
    val decimals: Int,
    val logo: String,
    val chain: String,
    val description: String? = null,
    val website: String? = null,
    val explorer: String? = null,
    val chartUrl: String? = null,
    val buyUrl: String? = null,
    val type: String? = null,
    val fallbackPrice: Double = 0.0,
    val enabled: Boolean = true
)
