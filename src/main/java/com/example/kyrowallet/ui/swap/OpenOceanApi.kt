/*
 * Retrofit suspend call that fetches a swap quote for a token pair and amount; gasPrice defaults
 * to 5 when omitted.
 */
package com.example.kyrowallet.ui.swap

import retrofit2.http.GET
import retrofit2.http.Query

interface OpenOceanApi {
    @GET("v3/bsc/quote")
    suspend fun getQuote(
        @Query("inTokenAddress") fromToken: String,
        @Query("outTokenAddress") toToken: String,
        @Query("amount") amount: String,
        @Query("gasPrice") gasPrice: Int = 5,
    ): QuoteResponse
}
