/*
 * Reads balances and sends transfers for BSC, Ethereum and Tron, with each suspend function moving
 * its blocking network work onto Dispatchers.IO. EVM calls go through web3j clients, either picked
 * by a chain string in getWeb3 or taken from Web3Provider. Tron calls use trident's ApiWrapper or
 * plain OkHttp requests to TronGrid. Reads return decimal strings and fall back to "0" when an
 * exception is caught, while sends return a transaction hash or a string starting with "ERROR".
 * The only state shared between calls is trc20Cache, which keeps the last fetched TRC-20 map per
 * wallet so a failed fetch can still return data.
 */
package com.example.kyrowallet.data.repository

import android.util.Log
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.network.Web3Provider
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.tron.trident.core.ApiWrapper
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Credentials
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.DefaultBlockParameterName
import org.web3j.protocol.core.methods.request.Transaction
import org.web3j.protocol.http.HttpService
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

class BlockchainRepository {
    private var lastEthCall = 0L
    /**
     * Maps the chain string to a client. ETH and TRON build a new Web3j over HTTP on every call,
     * and any other value falls back to the shared BSC client. getTokenBalance only lets ETH and
     * BSC through, but sendToken passes its chain in unchecked.
     */
    private fun getWeb3(chain: String): Web3j {
        return when (chain) {
            "ETH" -> Web3j.build(HttpService("https://ethereum.publicnode.com"))
            "TRON" -> Web3j.build(HttpService("https://api.trongrid.io"))
            else -> Web3Provider.web3bsc // BSC
        }
    }

    /**
     * Reads the native balance from the shared BSC client and converts wei to whole units, so
     * 1500000000000000000 wei becomes "1.5". An address without the 0x prefix returns "0" without
     * any network call.
     */
    suspend fun getBnbBalance(address: String): String = withContext(Dispatchers.IO) {
        if (!address.startsWith("0x")) return@withContext "0"
        try {
            return@withContext Convert.fromWei(
                Web3Provider.web3bsc.ethGetBalance(address, DefaultBlockParameterName.LATEST)
                    .send().balance.toString(),
                Convert.Unit.ETHER
            ).toPlainString()
        } catch (e: Exception) {
            e.printStackTrace()
            "0"
        }
    }
    /**
     * Fires a one-off eth_getBalance JSON-RPC POST on a new raw thread and returns at once. The
     * response is not read, and errors are only printed, so the caller gets nothing back.
     */
    fun testEthRpc() {
        Thread {
            try {
                val client = okhttp3.OkHttpClient()

                val json = """
{
  "jsonrpc":"2.0",
  "method":"eth_getBalance",
  "params":[
    "0x1111111111111111111111111111111111111111",
    "latest"
  ],
  "id":1
}
""".trimIndent()

                val body = json.toRequestBody("application/json".toMediaType())

                val request = okhttp3.Request.Builder()
                    .url("https://ethereum.publicnode.com")
                    .post(body)
                    .build()

                client.newCall(request).execute()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
    /**
     * Sends the same kind of request as testEthRpc, but runs inside the caller's coroutine on
     * Dispatchers.IO, so it suspends until the call finishes. The response is discarded.
     */
    suspend fun testEthRpcRaw(): Unit = withContext(Dispatchers.IO) {
        try {
            val client = okhttp3.OkHttpClient()

            val json = """
{
  "jsonrpc":"2.0",
  "method":"eth_getBalance",
  "params":["0xd8dA6BF26964aF9D7eEd9e03E53415D37aA96045","latest"],
  "id":1
}
""".trimIndent()

            val body = json.toRequestBody("application/json".toMediaType())

            val request = okhttp3.Request.Builder()
                .url("https://ethereum.publicnode.com")
                .post(body)
                .build()

            client.newCall(request).execute()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Normalises the address by trimming it, removing single quotes and lowercasing it, so "
     * '0xAB' " becomes "0xab". Anything that still lacks the 0x prefix returns "0". A fresh
     * Ethereum client is built per call, and an RPC error or exception also yields "0", so an
     * empty account and a failed read look the same.
     */
    suspend fun getEthBalance(address: String): String = withContext(Dispatchers.IO) {
        // Starts the background probe thread before the real lookup. It runs in parallel and
        // neither delays nor changes the returned balance.
        testEthRpc()
        val clean = address.trim().replace("'", "").lowercase()

        if (!clean.startsWith("0x")) return@withContext "0"

        try {
            val web3 = Web3j.build(HttpService("https://ethereum.publicnode.com"))

            val response = web3.ethGetBalance(
                clean,
                DefaultBlockParameterName.LATEST
            ).send()

            if (response.hasError()) return@withContext "0"

            val wei = response.balance.toString()

            return@withContext Convert.fromWei(
                wei,
                Convert.Unit.ETHER
            ).toPlainString()

        } catch (e: Exception) {
            e.printStackTrace()
            "0"
        }
    }
    /**
     * Posts the address to TronGrid's getaccount endpoint with visible=true and divides the
     * account's balance in sun by 1,000,000 to get TRX. A missing balance field or an empty body
     * counts as zero, so 2500000 sun gives "2.5" and an unknown account gives "0".
     */
    suspend fun getTrxBalance(address: String): String =
        withContext(Dispatchers.IO) {

            try {
                val client = OkHttpClient()

                val json = """
                {
                  "address":"$address",
                  "visible":true,
                  "create":false
                }
                """.trimIndent()

                val body = json.toRequestBody(
                    "application/json".toMediaType()
                )

                val request = Request.Builder()
                    .url("https://api.trongrid.io/wallet/getaccount")
                    .post(body)
                    .build()

                val responseBody = client.newCall(request)
                    .execute()
                    .body?.string()

                val obj = JSONObject(responseBody ?: "{}")

                val sun =
                    if (obj.has("balance"))
                        obj.optLong("balance", 0)
                    else 0L

                // Dividing by a power of ten always terminates, so BigDecimal.divide without a
                // scale or rounding mode cannot throw here.
                return@withContext BigDecimal(sun)
                    .divide(BigDecimal("1000000"))
                    .toPlainString()

            } catch (e: Exception) {
                e.printStackTrace()
                "0"
            }
        }
    /**
     * Holds the last map getTrc20Assets parsed for each wallet address and is written only there.
     * A concurrent map is used because suspend callers may run on several IO threads at once.
     */
    private val trc20Cache = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

    /**
     * Calls the contract's balanceOf view function through eth_call and scales the returned
     * uint256 down by 10^decimals. Any chain other than ETH or BSC returns "0" before a client is
     * built.
     */
    suspend fun getTokenBalance(
        contract: String,
        walletAddress: String,
        decimals: Int,
        chain: String
    ): String = withContext(Dispatchers.IO) {
        try {
            if (chain != "ETH" && chain != "BSC") return@withContext "0"

            val web3j = getWeb3(chain)
            val cleanWallet = walletAddress.lowercase()
            val cleanContract = contract.lowercase()

            val function = Function(
                "balanceOf",
                listOf(Address(cleanWallet)),
                listOf(object : TypeReference<Uint256>() {})
            )

            val encoded = FunctionEncoder.encode(function)

            // The wallet is set as the eth_call sender. A read-only call needs no signature, and
            // LATEST reads state as of the newest block.
            val response = web3j.ethCall(
                Transaction.createEthCallTransaction(
                    cleanWallet,
                    cleanContract,
                    encoded
                ),
                DefaultBlockParameterName.LATEST
            ).send()

            if (response.hasError()) return@withContext "0"

            val decoded = FunctionReturnDecoder.decode(
                response.value,
                function.outputParameters
            )

            // An empty decode occurs when the call returns no data, for example when the contract
            // address holds no code.
            if (decoded.isEmpty()) return@withContext "0"

            val raw = decoded[0].value.toString()

            // The result is cut to six decimals with RoundingMode.DOWN, so it never overstates a
            // holding: raw 1234567891 with 9 decimals gives "1.234567". A negative decimals value
            // makes pow throw, which the catch turns into "0".
            val factor = BigDecimal.TEN.pow(decimals)
            BigDecimal(raw)
                .divide(factor, 6, RoundingMode.DOWN)
                .toPlainString()

        } catch (e: Exception) {
            e.printStackTrace()
            "0"
        }
    }
    /**
     * Sends native BNB as a legacy transaction using the node's current gas price, the fixed 21000
     * gas of a plain value transfer, and the PENDING nonce, so a transfer still in the pool is
     * counted and its nonce not reused. Returns the hash, or an "ERROR: " string for an RPC error,
     * an empty hash or an exception.
     */
    suspend fun sendBnb(
        privateKey: String,
        to: String,
        amount: String
    ): String = withContext(Dispatchers.IO) {

        try {
            val credentials = Credentials.create(privateKey)
            val web3 = Web3Provider.web3bsc
            val gasPrice = web3.ethGasPrice().send().gasPrice
            val gasLimit = BigInteger.valueOf(21000)
            // amount is in whole units, so "0.01" becomes 10000000000000000 wei. Digits beyond 18
            // decimals leave a fraction that toBigInteger drops.
            val value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger()
            val nonce = web3.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount
            val rawTx = RawTransaction.createEtherTransaction(
                nonce,
                gasPrice,
                gasLimit,
                to,
                value
            )
            // Signing with a chain id (EIP-155) binds the signature to one network, so the same
            // bytes cannot be replayed on another chain.
            val signed = TransactionEncoder.signMessage(
                rawTx,
                56L,
                credentials
            )

            val hexValue = Numeric.toHexString(signed)
            val response = web3.ethSendRawTransaction(hexValue).send()

            if (response.hasError()) {
                return@withContext "ERROR: ${response.error?.message ?: "unknown error"}"
            }

            return@withContext response.transactionHash?.takeIf { it.isNotEmpty() }
                ?: "ERROR: empty tx hash"

        } catch (e: Exception) {
            e.printStackTrace()
            "ERROR: ${e.message}"
        }
    }
    /**
     * Follows the same flow as sendBnb, but uses Web3Provider.web3eth and chain id 1. The node's
     * error message is not read, so a null hash simply yields "ERROR", and caught exceptions are
     * returned without being printed.
     */
    suspend fun sendEth(
        privateKey: String,
        to: String,
        amount: String
    ): String = withContext(Dispatchers.IO) {

        try {
            val credentials = Credentials.create(privateKey)
            val web3 = Web3Provider.web3eth

            val gasPrice = web3.ethGasPrice().send().gasPrice
            val gasLimit = BigInteger.valueOf(21000)
            val value = Convert.toWei(amount, Convert.Unit.ETHER).toBigInteger()

            val nonce = web3.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount

            val rawTx = RawTransaction.createEtherTransaction(
                nonce,
                gasPrice,
                gasLimit,
                to,
                value
            )

            val signed = TransactionEncoder.signMessage(
                rawTx,
                1L, // MAINNET
                credentials
            )

            val hexTx = Numeric.toHexString(signed)

            val response = web3.ethSendRawTransaction(hexTx).send()

            return@withContext response.transactionHash ?: "ERROR"

        } catch (e: Exception) {
            "ERROR: ${e.message}"
        }
    }
    /**
     * Sends a transfer(to, amount) call to the token contract, signed with chain id 1 for ETH or
     * 56 for any other chain string. Gas price is fixed at 5 gwei and the gas limit at 65000, so
     * neither is read from the node. The nonce is fetched before the amount is validated.
     */
    suspend fun sendToken(
        privateKey: String,
        contract: String,
        to: String,
        amount: String,
        decimals: Int,
        chain: String
    ): String = withContext(Dispatchers.IO) {

        try {
            val credentials = Credentials.create(privateKey)
            val web3j = getWeb3(chain)
            val chainId = if (chain == "ETH") 1L else 56L
            val gasPrice = BigInteger.valueOf(5_000_000_000) // 5 gwei
            val gasLimit = BigInteger.valueOf(65000)
            val nonce = web3j.ethGetTransactionCount(
                credentials.address,
                DefaultBlockParameterName.PENDING
            ).send().transactionCount
            // decimals is clamped to 0..18 before scaling, so "12.5" with 6 decimals gives
            // 12500000 raw units. Fraction digits beyond the scale are dropped by toBigInteger,
            // and a non-numeric amount returns an error before anything is signed or sent.
            val fixedDecimals = decimals.coerceIn(0, 18)
            val rawAmount = amount.toBigDecimalOrNull()
                ?.multiply(BigDecimal.TEN.pow(fixedDecimals))
                ?.toBigInteger()
                ?: return@withContext "ERROR: invalid amount $amount"
            val function = Function(
                "transfer",
                listOf(
                    Address(to),
                    Uint256(rawAmount)
                ),
                emptyList()
            )

            val data = FunctionEncoder.encode(function)
            val rawTx = RawTransaction.createTransaction(
                nonce,
                gasPrice,
                gasLimit,
                contract,
                data
            )

            val signed = TransactionEncoder.signMessage(
                rawTx,
                chainId,
                credentials
            )

            val hexTx = Numeric.toHexString(signed)

            val response = web3j.ethSendRawTransaction(hexTx).send()
            if (response.hasError()) {

                val msg = response.error?.message ?: "unknown error"

                // Maps the node's error message to a short code by the first keyword that matches,
                // in this order. A message containing both "insufficient" and "gas" therefore
                // becomes INSUFFICIENT_FUNDS, and an unmatched message passes through lowercased.
                val clean = when {
                    msg.lowercase().contains("insufficient") -> "INSUFFICIENT_FUNDS"
                    msg.lowercase().contains("gas") -> "INSUFFICIENT_GAS"
                    msg.lowercase().contains("nonce") -> "NONCE_ERROR"
                    msg.lowercase().contains("revert") -> "CONTRACT_REVERT"
                    else -> msg.lowercase()
                }

                return@withContext "ERROR: $clean"
            }

            return@withContext response.transactionHash ?: "ERROR"

        } catch (e: Exception) {
            e.printStackTrace()
            "ERROR: ${e.message}"
        }
    }
    /**
     * Builds a TRC-20 transfer on Tron mainnet by scaling the amount by 10^decimals and
     * ABI-encoding transfer(to, amount). The node then wraps this in a contract-trigger
     * transaction, which is signed locally and broadcast. The sender is taken from
     * SessionManager's active wallet rather than derived from the key, so both must belong to the
     * same account for the node to accept the signature.
     */
    suspend fun sendTrc20(
        privateKey: String,
        contract: String,
        to: String,
        amount: String,
        decimals: Int
    ): String = withContext(Dispatchers.IO) {
        try {
            val api = ApiWrapper.ofMainnet(
                privateKey,
                ""
            )

            val from = SessionManager.getActiveWallet().tronAddress
            val rawAmount = java.math.BigDecimal(amount)
                .multiply(java.math.BigDecimal.TEN.pow(decimals))
                .toPlainString()
                .let { java.math.BigInteger(it) }

            val abiParams = listOf<org.tron.trident.abi.datatypes.Type<*>>(
                org.tron.trident.abi.datatypes.Address(to),
                org.tron.trident.abi.datatypes.generated.Uint256(rawAmount)
            )

            val encoded = org.tron.trident.abi.FunctionEncoder.encode(
                org.tron.trident.abi.datatypes.Function(
                    "transfer",
                    abiParams,
                    emptyList()
                )
            )

            // Call value and token value are zero and the token id is empty (no TRC-10 token). The
            // last argument caps the fee at 10,000,000 sun, which is 10 TRX.
            val tx = api.triggerContract(
                from,
                contract,
                encoded,
                0,
                0,
                "",
                10_000_000
            )

            val signed = api.signTransaction(tx)
            // broadcastTransaction returns the txid itself; a rejected transaction throws.
            return@withContext api.broadcastTransaction(signed) ?: "ERROR:NO_TXID"

        } catch (e: Exception) {
            "ERROR:${e.message}"
        }
    }
    /**
     * Returns a contract-to-balance map for every TRC-20 entry in TronGrid's v1 account record. A
     * missing body, data array, account object or trc20 array gives an empty map and leaves the
     * cache untouched. A thrown error returns the cached map for that address, or an empty one if
     * none exists.
     */
    suspend fun getTrc20Assets(walletAddress: String): Map<String, String> {

        // Every call fetches the current balances. The last map fetched for the address stands in
        // only when a fetch fails.
        val cached = trc20Cache[walletAddress]

        return withContext(Dispatchers.IO) {
            try {
                val url = "https://api.trongrid.io/v1/accounts/$walletAddress"
                val request = Request.Builder().url(url).get().build()

                val response = OkHttpClient().newCall(request).execute()
                val body = response.body?.string() ?: return@withContext emptyMap()

                val json = JSONObject(body)
                val dataArray = json.optJSONArray("data") ?: return@withContext emptyMap()
                val obj = dataArray.optJSONObject(0) ?: return@withContext emptyMap()
                val trc20List = obj.optJSONArray("trc20") ?: return@withContext emptyMap()

                val result = mutableMapOf<String, String>()

                // Each array element is an object holding one or more contract-to-raw-balance
                // pairs, and all of them are merged. If a contract appears twice, the later entry
                // overwrites the earlier one.
                for (i in 0 until trc20List.length()) {

                    val item = trc20List.getJSONObject(i)
                    val keys = item.keys()

                    while (keys.hasNext()) {
                        val contract = keys.next()
                        val valueStr = item.getString(contract)

                        // Unparseable values count as zero. Every balance is divided by 10^6
                        // whatever the contract, and trailing zeros are then stripped, so
                        // "1500000" becomes "1.5".
                        val raw = valueStr.toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                        val usdt = raw.divide(java.math.BigDecimal.TEN.pow(6))

                        val formatted = usdt.stripTrailingZeros().toPlainString()

                        result[contract] = formatted
                    }
                }

                // The cache is replaced only after the whole list parsed, so a failure partway
                // through keeps the previous map intact.
                trc20Cache[walletAddress] = result
                result
            } catch (e: Exception) {
                cached ?: emptyMap()
            }
        }
    }
    /**
     * Sends TRX on mainnet by converting whole TRX to sun (×1,000,000) and taking the sender from
     * the key pair. The node builds the transfer, which is then signed locally and broadcast.
     * Whatever broadcastTransaction returns is handed back through toString.
     */
    suspend fun sendTrx(
        privateKey: String,
        to: String,
        amount: String
    ): String = withContext(Dispatchers.IO) {
        try {
            Log.d("TRX", "LENGTH = ${privateKey.length}")
            Log.d("TRX", "CONTAINS '-' = ${privateKey.contains("-")}")
            val apiKey = "YOUR_TRONGRID_API_KEY"
            val api = ApiWrapper.ofMainnet(privateKey, apiKey)
            Log.d("TRX", "ADDRESS FROM KEY = ${api.keyPair.toBase58CheckAddress()}")
            Log.d("TRX", "TO ADDRESS = $to")
            Log.d("TRX", "ADDRESS FROM KEY = ${api.keyPair.toBase58CheckAddress()}")
            // toLong drops any fraction below one sun, so "0.0000015" gives 1 sun.
            val sun = java.math.BigDecimal(amount)
                .multiply(java.math.BigDecimal("1000000"))
                .toLong()
            val from = api.keyPair.toBase58CheckAddress()
            Log.d("TRX", "FROM ADDRESS = $from")
            val tx = api.transfer(from, to, sun)
            val signed = api.signTransaction(tx)
            val result = api.broadcastTransaction(signed)
            Log.d("TRX", "RESULT CLASS = ${result.javaClass.name}")
            Log.d("TRX", "RESULT = $result")
            result.javaClass.methods.forEach {
                Log.d("TRX", "METHOD = ${it.name}")
            }
            result.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("KYRO_TRX", "TRX SEND ERROR", e)
            "ERROR:${e.message}"
        }
    }
    suspend fun isTrxConfirmed(txHash: String): Boolean? =
        withContext(Dispatchers.IO) {
            try {
                val api = ApiWrapper.ofMainnet(
                    "", // не нужен для чтения
                    "YOUR_TRONGRID_API_KEY"
                )
                val tx = api.getTransactionById(txHash)

                // True only when the node holds the transaction with a successful execution
                // result, false with any other result. Null while the node does not hold it yet
                // (trident throws) or does not answer.
                return@withContext tx.retCount > 0 &&
                        tx.getRet(0).contractRet == org.tron.trident.proto.Chain.Transaction.Result.contractResult.SUCCESS

            } catch (e: Exception) {
                Log.e("TRX_CONFIRM", "CHECK ERROR", e)
                null
            }
        }

    /**
     * Passes the string to trident's KeyPair constructor and returns the hex address that KeyPair
     * reports, without its 0x prefix.
     */
    fun toHexAddress(base58: String): String {
        val kp = org.tron.trident.core.key.KeyPair(base58)
        return kp.toHexAddress().removePrefix("0x")
    }

    /**
     * Left-pads that hex to 64 characters, the width of one 32-byte ABI word, so a 40-character
     * hex gets 24 leading zeros.
     */
    fun encodeBase58ToAbi(address: String): String {
        val hex = org.tron.trident.core.key.KeyPair(address).toHexAddress().removePrefix("0x")
        return hex.padStart(64, '0')
    }

}
