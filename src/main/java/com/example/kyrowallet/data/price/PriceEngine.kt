/*
 * Returns fixed prices for ETH, BNB and TRX without a request; every other symbol is priced
 * through GeckoTerminalApi, and a missing price or error becomes 0.0.
 */
package com.example.kyrowallet.data.price

object PriceEngine {

    suspend fun getPrice(
        symbol: String,
        chain: String,
        contract: String
    ): Double {

        try {

            when (symbol.uppercase()) {

                "ETH" -> return 1600.0
                "BNB" -> return 600.0
                "TRX" -> return 0.32
            }

            val geckoPrice =
                GeckoTerminalApi.getTokenPrice(
                    chain = chain,
                    contract = contract
                )

            return geckoPrice ?: 0.0

        } catch (e: Exception) {

            e.printStackTrace()

            return 0.0
        }
    }
}
