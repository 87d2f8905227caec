/*
 * Fetches USD prices for five assets from a public price endpoint on the IO dispatcher and keys
 * them by ticker symbol. Any network or parse failure returns an empty map, so callers must treat
 * a missing key as an unknown price.
 */
package com.example.kyrowallet.data.network

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PriceApi {

    suspend fun getPrices(): Map<String, Double> = withContext(Dispatchers.IO) {
        try {
            val ids = "ethereum,binancecoin,tether,usd-coin,tron"
            // Network failures yield an empty map without logging
            val text = try {
                val url = URL("https://api.coingecko.com/api/v3/simple/price?ids=$ids&vs_currencies=usd")
                val conn = url.openConnection()
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.inputStream.bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                return@withContext emptyMap()
            }
            val json = JSONObject(text)

            // ETH, BNB, USDT and USDC use getJSONObject and getDouble, which throw when an entry
            // is absent, so one missing entry empties the whole map through the outer catch. TRX
            // uses opt calls and gets the fixed fallback only when its object is missing.
            mapOf(
                "ETH" to json.getJSONObject("ethereum").getDouble("usd"),
                "BNB" to json.getJSONObject("binancecoin").getDouble("usd"),
                "USDT" to json.getJSONObject("tether").getDouble("usd"),
                "USDC" to json.getJSONObject("usd-coin").getDouble("usd"),
                "TRX" to (json.optJSONObject("tron")?.optDouble("usd") ?: 0.32)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }
}
