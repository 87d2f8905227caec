package com.example.kyrowallet.data

/**
 * A wallet as WalletStorage keeps it: the id is account 0's EVM address.
 */
data class StoredWallet(
    val id: String,
    val name: String,
    val seed: String,
    val evmAddress: String? = null,
    val tronAddress: String? = null,
    val accounts: List<String>? = null
)
