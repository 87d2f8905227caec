/*
 * Fetches a token's USD price from the GeckoTerminal REST API on the IO dispatcher, giving null
 * when the input is unsupported, the request fails or the reply has no parseable price.
 */
package com.example.kyrowallet.data.price

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

object GeckoTerminalApi {

    suspend fun getTokenPrice(
        chain: String,
        contract: String
    ): Double? = withContext(Dispatchers.IO) {

        try {

            if (contract.isBlank()) return@withContext null

            // Case is ignored, so "eth" also maps to the API key; any chain besides ETH and BSC
            // returns null before any request is made.
            val networkKey = when (chain.uppercase()) {

                "ETH" -> "eth"
                "BSC" -> "bsc"

                else -> return@withContext null
            }

            val url =
                "https://api.geckoterminal.com/api/v2/networks/$networkKey/tokens/$contract"

            val connection =
                URL(url).openConnection()

            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")

            val response =
                connection.getInputStream()
                    .bufferedReader()
                    .use { it.readText() }

            val json =
                JSONObject(response)

            val price =
                json.getJSONObject("data")
                    .getJSONObject("attributes")
                    .optString("price_usd")

            return@withContext price.toDoubleOrNull()

        } catch (e: Exception) {

            e.printStackTrace()

            return@withContext null
        }
    }
}
