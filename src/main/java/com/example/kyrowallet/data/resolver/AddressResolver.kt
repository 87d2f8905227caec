/*
 * Picks a wallet's Tron or EVM receive address by substring tests on the upper-cased chain label.
 */
package com.example.kyrowallet.data.resolver

import com.example.kyrowallet.data.WalletManager

/**
 * Resolves the correct receive address depending on wallet + token.
 */
object AddressResolver {

    fun getAddress(
        tokenChain: String,
        wallet: WalletManager.WalletResult
    ): String {

        val chain = tokenChain.uppercase()

        return when {

            // The Tron tests run first, so "TRC20" gets the Tron address; a label matching neither
            // group, even a blank one, falls back to the EVM address.
            chain.contains("TRON") ||
                    chain.contains("TRX") ||
                    chain.contains("TRC") ->
                wallet.tronAddress

            chain.contains("ETH") ||
                    chain.contains("BSC") ||
                    chain.contains("BNB") ||
                    chain.contains("ERC") ||
                    chain.contains("BEP") ||
                    chain.contains("EVM") ->
                wallet.evmAddress

            else -> wallet.evmAddress
        }
    }
}
