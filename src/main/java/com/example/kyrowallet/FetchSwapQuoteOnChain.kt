/*
 * Asks the swap router on-chain how many output tokens an input amount would buy, and reports the
 * answer through onResult as a plain decimal string or as "ERROR". The amount is scaled to base
 * units and a two-address token path is built. A getAmountsOut call is then encoded and sent as a
 * read-only eth_call, and the returned array is decoded and scaled back by the output asset's
 * decimals.
 */
package com.example.kyrowallet

import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.ui.swap.PancakeConfig

import java.math.BigDecimal
import java.math.RoundingMode

import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction
import org.web3j.protocol.http.HttpService

internal fun fetchSwapQuoteOnChain(
    amount: BigDecimal,
    from: Asset,
    to: Asset,
    onResult: (String) -> Unit
) {

    try {

        val web3 = Web3j.build(
            HttpService("https://bsc-dataseed.binance.org/")
        )

        // toBigInteger drops any fraction left after scaling, so 1.5 with 0 decimals becomes 1.
        val amountInWei = amount
            .multiply(BigDecimal.TEN.pow(from.decimals))
            .toBigInteger()

        // The native coin has no contract address, so its side of the path uses the wrapped token
        // address instead.
        val path = when {

            from.symbol == "BNB" ->
                listOf(PancakeConfig.WBNB, to.contract)

            to.symbol == "BNB" ->
                listOf(from.contract, PancakeConfig.WBNB)

            else ->
                listOf(from.contract, to.contract)
        }

        val function = Function(
            "getAmountsOut",
            listOf(
                Uint256(amountInWei),
                DynamicArray(
                    Address::class.java,
                    path.map {
                        Address(it)
                    }
                )
            ),
            listOf(
                object : TypeReference<DynamicArray<Uint256>>() {}
            )
        )

        val encoded = FunctionEncoder.encode(
            function
        )

        // eth_call only reads chain state, and send() blocks until the node answers.
        val response = web3.ethCall(
            Transaction.createEthCallTransaction(
                SessionManager.activeWallet.address,
                PancakeConfig.ROUTER,
                encoded
            ),
            DefaultBlockParameterName.LATEST
        ).send()

        val decoded = FunctionReturnDecoder.decode(
            response.value,
            function.outputParameters
        )

        // An empty decode means the node returned no output data.
        if (decoded.isEmpty()) {

            onResult("ERROR")

            return
        }

        val outputList =
            decoded[0].value as List<*>

        // The router returns one amount for each path element, and the last one is what the final
        // hop yields.
        val lastAmount =
            outputList.last()
                as Uint256

        val amountOut = BigDecimal(
            lastAmount.value
        ).divide(
            BigDecimal.TEN.pow(to.decimals)
        )
        // For example, 1500000000000000000 with 18 decimals gives 1.5, which is cut to six places
        // without rounding up and shown as "1.5".
        val formatted =
            amountOut.setScale(
                6,
                RoundingMode.DOWN
            ).stripTrailingZeros().toPlainString()

        onResult(formatted)

    } catch (e: Exception) {

        e.printStackTrace()

        onResult("ERROR")
    }
}
