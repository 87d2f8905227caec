/*
 * Downloads a JSON array of token descriptors with OkHttp on the IO dispatcher and converts each
 * element into a TokenJson, keeping array order. A failed request, an empty body or a non-array
 * body yields an empty list. A malformed element is skipped and the rest are kept.
 */
package com.example.kyrowallet.data.network

import com.example.kyrowallet.model.TokenJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

object TokenApi {

    private const val URL =
        "https://tokens.example/" +
                "wallet/" +
                "tokens.json"

    suspend fun fetchTokens(): List<TokenJson> =
        withContext(Dispatchers.IO) {
            try {
                // A new client is created on every call, so nothing is shared between fetches.
                val client = OkHttpClient()
                val req = Request.Builder().url(URL).build()
                val res = client.newCall(req).execute()
                val body = res.body?.string()
                // A null or empty body returns before parsing, so JSONArray never sees an empty
                // string.
                if (body.isNullOrEmpty()) return@withContext emptyList()

                val arr = JSONArray(body)
                val list = mutableListOf<TokenJson>()

                for (i in 0 until arr.length()) {
                    // This call is outside the inner try, so a non-object element aborts the whole
                    // list through the outer catch.
                    val obj = arr.getJSONObject(i)
                    // Missing name, symbol, contract, decimals or logo throws and drops only this
                    // entry. Other fields default to an empty string, chain defaults to "BSC" and
                    // enabled defaults to true.
                    try {
                        list.add(TokenJson(
                            name        = obj.getString("name"),
                            symbol      = obj.getString("symbol"),
                            contract    = obj.getString("contract"),
                            decimals    = obj.getInt("decimals"),
                            logo        = obj.getString("logo"),
                            chain       = obj.optString("chain", "BSC"),
                            description = obj.optString("description"),
                            website     = obj.optString("website"),
                            explorer    = obj.optString("explorer"),
                            chartUrl    = obj.optString("chartUrl"),
                            buyUrl      = obj.optString("buyUrl"),
                            type        = obj.optString("type"),
                            enabled     = obj.optBoolean("enabled", true)
                        ))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                list
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
        }
}
