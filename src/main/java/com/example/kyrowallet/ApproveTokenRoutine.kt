package com.example.kyrowallet

import com.example.kyrowallet.data.SessionManager
import java.math.BigInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.web3j.abi.datatypes.Function
import org.web3j.protocol.Web3j

/**
 * Calls onResult exactly once on the main dispatcher: false on an RPC error, an exception, or a
 * missing or failed receipt.
 */
suspend fun approveTokenRoutine(spender: String, amount: BigInteger, tokenAddress: String, onResult: (Boolean) -> Unit) = try {
    val web3j = Web3j.build(org.web3j.protocol.http.HttpService("https://bsc-dataseed.binance.org/"))
    val data = org.web3j.abi.FunctionEncoder.encode(Function("approve", listOf(org.web3j.abi.datatypes.Address(spender), org.web3j.abi.datatypes.generated.Uint256(amount)), emptyList()))
    val activeWallet = SessionManager.getActiveWallet()
    val credentials = org.web3j.crypto.Credentials.create(activeWallet.privateKey)
    // The PENDING block count includes unmined transactions, so back-to-back sends get distinct
    // nonces.
    val nonce = web3j.ethGetTransactionCount(activeWallet.address, org.web3j.protocol.core.DefaultBlockParameterName.PENDING).send().transactionCount
    val gasPrice = web3j.ethGasPrice().send().gasPrice
    // Uses a 100000 gas limit when the estimate returns no amount.
    val estimatedGas = web3j.ethEstimateGas(org.web3j.protocol.core.methods.request.Transaction.createFunctionCallTransaction(activeWallet.address, null, null, null, tokenAddress, data)).send().amountUsed ?: BigInteger.valueOf(100000)
    // The transaction goes to the token contract and carries zero native value.
    val rawTx = org.web3j.crypto.RawTransaction.createTransaction(nonce, gasPrice, estimatedGas, tokenAddress, BigInteger.ZERO, data)
    // Chain id 56 is embedded in the signature (EIP-155), so the approval is valid only on BSC.
    val signedHex = org.web3j.utils.Numeric.toHexString(org.web3j.crypto.TransactionEncoder.signMessage(rawTx, 56L, credentials))
    val txHash = web3j.ethSendRawTransaction(signedHex).send()
    if (!txHash.hasError()) {
        // Waits for the approval to be mined: the receipt is polled every 3 s, up to 40 times, and
        // one still missing after that throws, which counts as failure.
        val receipt = org.web3j.tx.response.PollingTransactionReceiptProcessor(web3j, 3000, 40).waitForTransactionReceipt(txHash.transactionHash)
        val success = receipt.isStatusOK()
        withContext(Dispatchers.Main) { onResult(success) }
    } else { withContext(Dispatchers.Main) { onResult(false) } }
} catch (e: Exception) { e.printStackTrace(); withContext(Dispatchers.Main) { onResult(false) } }
