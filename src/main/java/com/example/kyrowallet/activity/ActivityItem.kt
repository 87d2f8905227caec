/*
 * Holds one wallet history entry; type, symbol, chain, amount, both addresses and status are
 * required, and timestamp defaults to the creation time in epoch milliseconds.
 */
package com.example.kyrowallet.activity

data class ActivityItem(
    val txHash: String? = null,
    val type: ActivityType,
    val errorMessage: String? = null,
    val tokenSymbol: String,
    val tokenAddress: String? = null,
    val chain: String,
    val iconUrl: String? = null,
    val amount: String,
    val fromAddress: String,
    val toAddress: String,
    val status: ActivityStatus,
    val timestamp: Long = System.currentTimeMillis(),
    val fee: String? = null,
    val blockNumber: String? = null
)
