/*
 * Keeps an in-memory token catalogue of two built-in native coins plus a list that setTokens
 * replaces wholesale, and serves symbol lookups for names and logos.
 */
package com.example.kyrowallet.data.repository

import com.example.kyrowallet.model.TokenJson

object TokenRepository {

    private var tokens: List<TokenJson> = emptyList()

    private val nativeTokens = listOf(
        TokenJson("Ethereum", "ETH", "", 18, "", "ETH", "Native coin of Ethereum network.", "https://ethereum.org", "https://etherscan.io", "", "", "coin", 0.0, true),
        TokenJson("BNB Smart Chain", "BNB", "", 18, "", "BSC", "Native coin of BNB Smart Chain.", "https://www.bnbchain.org", "https://bscscan.com", "", "", "coin", 0.0, true)
    )

    fun setTokens(list: List<TokenJson>) {
        tokens = list
    }

    // Native coins first, then the loaded token list (exact or partial symbol match)
    fun getToken(symbol: String): TokenJson? {
        return nativeTokens.find { it.symbol.equals(symbol, ignoreCase = true) }
            ?: tokens.find {
                it.symbol.equals(symbol, ignoreCase = true) || it.symbol.contains(symbol, ignoreCase = true)
            }
    }

    fun getLogo(symbol: String): String {
        val t = getToken(symbol)
        // Unlike safeGetLogo, an unknown symbol gives an empty string rather than null.
        return t?.logo ?: ""
    }

    fun getName(symbol: String): String {
        return getToken(symbol)?.name ?: symbol
    }

    fun getAllTokens(): List<TokenJson> = tokens

    fun isNativeCoin(symbol: String): Boolean {
        // Checks a fixed symbol set that also includes TRX and BTC, which have no entries in
        // nativeTokens.
        val s = symbol.uppercase()
        return s == "ETH" || s == "BNB" ||
                s == "TRX" || s == "BTC"
    }

    fun safeGetLogo(symbol: String): String? {
        return getToken(symbol)?.logo
    }
}
