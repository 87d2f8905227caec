/*
 * Builds, signs and broadcasts a token swap through a router contract as an extension of
 * WalletViewModel. It picks the token path and router function from whether either side is BNB,
 * and takes a minimum output from an on-chain quote. It signs with the active wallet's key at the
 * pending nonce. Every outcome reaches the caller through onResult: a transaction hash on success,
 * or text starting with "ERROR" on any failure, because exceptions are caught and turned into that
 * text.
 */
package com.example.kyrowallet

import android.util.Log
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.ui.swap.PancakeConfig
import java.math.BigDecimal
import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Numeric

suspend fun WalletViewModel.swapTokens(
    amount: BigDecimal,
    from: Asset,
    to: Asset,
    onResult: (String) -> Unit
) {
    try {

        // A new client is built on each call, and both the nonce lookup and the broadcast go
        // through it.
        val web3 = Web3j.build(
            HttpService("https://bsc-dataseed.binance.org/")
        )

        val activeWallet =
            SessionManager.getActiveWallet()

        val walletAddress =
            activeWallet.address

        val credentials =
            Credentials.create(
                activeWallet.privateKey
            )

        // Scales the amount to the token's smallest unit and drops any extra fraction: 1.5 at 18
        // decimals gives 1500000000000000000, and 0.1234567 at 6 decimals gives 123456.
        val amountIn =
            amount.multiply(
                BigDecimal.TEN.pow(from.decimals)
            ).toBigInteger()

        // BNB is recognised only by its symbol; it has no contract, so the path uses the wrapped
        // address in its place.
        val fromIsBNB =
            from.symbol == "BNB"

        val toIsBNB =
            to.symbol == "BNB"

        // PATH
        val path = when {

            // This case is checked first, so if both sides are BNB the path becomes WBNB then
            // to.contract.
            fromIsBNB -> {
                listOf(
                    PancakeConfig.WBNB,
                    to.contract
                )
            }

            toIsBNB -> {
                listOf(
                    from.contract,
                    PancakeConfig.WBNB
                )
            }

            else -> {
                listOf(
                    from.contract,
                    to.contract
                )
            }
        }

        // The least output the router may give: its own quote for this path, less 0.5% slippage.
        // A worse price when the swap executes makes the router revert it.
        var quoted = "ERROR"
        // If quoted still holds the placeholder or any other non-numeric text when it is read, the
        // swap aborts before anything is signed.
        com.example.kyrowallet.fetchSwapQuoteOnChain(amount, from, to) { quoted = it }
        // Example: a quote of 300 with 18 output decimals gives 300e18 × 0.995 = 298.5e18 base
        // units.
        val amountOutMin = (quoted.toBigDecimalOrNull() ?: throw Exception("no quote for $amount ${from.symbol}"))
            .multiply(BigDecimal.TEN.pow(to.decimals)).multiply(BigDecimal("0.995")).toBigInteger()

        // Unix seconds plus 300, so the router rejects the swap if it is mined more than five
        // minutes after signing.
        val deadline =
            BigInteger.valueOf(
                (System.currentTimeMillis() / 1000) + 300
            )

        // FUNCTION
        val function = when {

            fromIsBNB -> {

                // The native-in variant takes no amountIn argument; the input amount travels as
                // the transaction value set below.
                Function(
                    "swapExactETHForTokens",
                    listOf(
                        Uint256(amountOutMin),
                        DynamicArray(
                            Address::class.java,
                            path.map { Address(it) }
                        ),
                        Address(walletAddress),
                        Uint256(deadline)
                    ),
                    emptyList()
                )
            }

            toIsBNB -> {

                Function(
                    "swapExactTokensForETH",
                    listOf(
                        Uint256(amountIn),
                        Uint256(amountOutMin),
                        DynamicArray(
                            Address::class.java,
                            path.map { Address(it) }
                        ),
                        Address(walletAddress),
                        Uint256(deadline)
                    ),
                    emptyList()
                )
            }

            else -> {

                Function(
                    "swapExactTokensForTokens",
                    listOf(
                        Uint256(amountIn),
                        Uint256(amountOutMin),
                        DynamicArray(
                            Address::class.java,
                            path.map { Address(it) }
                        ),
                        Address(walletAddress),
                        Uint256(deadline)
                    ),
                    emptyList()
                )
            }
        }

        val encodedFunction =
            FunctionEncoder.encode(function)


        // NONCE
        val nonce =
            web3.ethGetTransactionCount(
                walletAddress,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount


        // VALUE
        val value =
            if (fromIsBNB)
                // Only a native-in swap sends BNB with the call; token-in swaps carry zero value.
                amountIn
            else
                BigInteger.ZERO


        // GAS
        val gasPrice =
            BigInteger.valueOf(5_000_000_000L)
        // 5 Gwei

        val gasLimit =
            BigInteger.valueOf(300000)

        // TX
        val rawTransaction =
            RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                PancakeConfig.ROUTER,
                value,
                encodedFunction
            )

        // The chain ID is part of the signature, so these signed bytes are not valid on a chain
        // with another ID.
        val signedMessage =
            Numeric.toHexString(
                TransactionEncoder.signMessage(
                    rawTransaction,
                    56L, // BSC (EIP-155)
                    credentials
                )
            )

        Log.d(
            "SWAP_DEBUG",
            "BEFORE SEND TX"
        )

        // get() blocks the current thread until the node replies.
        val transactionResponse =
            web3.ethSendRawTransaction(
                signedMessage
            ).sendAsync().get()

        // A rejection from the node is passed to onResult, and the function returns without
        // bumping swapRefresh.
        if (transactionResponse.hasError()) {

            onResult(
                "ERROR: " +
                        transactionResponse.error.message
            )

            return
        }

        val txHash =
            transactionResponse.transactionHash

        if (appContext == null) {
            throw Exception("appContext NULL")
        }

        // This is incremented only when the node accepted the transaction and appContext is set.
        swapRefresh++

        onResult(txHash ?: "ERROR:NO_HASH")



    } catch (e: Exception) {

        // Any failure above, such as a missing quote or a network error, ends here as an "ERROR: "
        // message instead of propagating.
        e.printStackTrace()

        onResult(
            "ERROR: " + e.message
        )
    }
}
