package com.example.kyrowallet.ui.utils

/**
 * Turns a node's error text into a short message for the send screen; unknown texts pass through.
 */
fun readableError(error: String): String {
    val text = error.lowercase()
    return when {
        text.contains("insufficient funds") -> "Insufficient balance for amount plus gas"
        text.contains("nonce") -> "Nonce error: another transaction is pending"
        text.contains("gas") -> "Gas error: $error"
        text.contains("unable to resolve host") || text.contains("timeout") ->
            "Network error: node not reachable"
        else -> error
    }
}
