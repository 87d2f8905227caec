// Stand-in for an EVM node (BNB Smart Chain or Ethereum) answering JSON-RPC from a ledger:
// native balances and nonces, ERC-20 balances and allowances, and a constant-product router
// (getAmountsOut, swapExactETHForTokens, swapExactTokensForETH, swapExactTokensForTokens).
// A raw transaction is decoded and its signer recovered with web3j; as a node's RPC does by
// default, one signed without a chain id (EIP-155) is refused. Each accepted one takes effect at
// once and gets a receipt (status 0x1, or 0x0 where the call reverts), which shows after
// blockTimeMs (0: at once, as if mined into the next block straight away).
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.FunctionReturnDecoder
import org.web3j.abi.TypeReference
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Type
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.Hash
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

class EvmChain(cfg: JsonObject) {

    class RpcError(message: String) : Exception(message)
    private class Revert(message: String) : Exception(message)

    private class Token(val decimals: Int) {
        val balances = HashMap<String, BigInteger>()
        val allowances = HashMap<Pair<String, String>, BigInteger>()
    }

    private class Pool(val a: String, val b: String, var reserveA: BigInteger, var reserveB: BigInteger)

    private val chainId = cfg.get("chainId").asLong
    private val gasPrice = BigDecimal(cfg.get("gasPriceGwei").asString).movePointRight(9).toBigInteger()
    private val native = HashMap<String, BigInteger>()
    private val nonces = HashMap<String, BigInteger>()
    private val tokens = HashMap<String, Token>()
    private val pools = ArrayList<Pool>()
    private val router = cfg.get("router")?.asString?.lowercase()
    private val wrapped = cfg.get("wrappedNative")?.asString?.lowercase()
    private val receipts = HashMap<String, JsonObject>()
    private val minedAt = HashMap<String, Long>()
    /** How long a receipt stays hidden after its transaction is accepted; a test may set it. */
    @Volatile var blockTimeMs = 0L
    /** A test's signed transaction (another party's) that lands just ahead of the next one sent. */
    @Volatile var landsFirst: String? = null
    /** A test may set it: the node is down, and its address answers HTTP 503 to every request. */
    @Volatile var down = false
    private var block = 40_000_000L

    init {
        cfg.getAsJsonObject("native").entrySet().forEach { (a, v) -> native[a.lowercase()] = units(v.asString, 18) }
        cfg.getAsJsonObject("tokens").entrySet().forEach { (c, t) ->
            val token = Token(t.asJsonObject.get("decimals").asInt)
            t.asJsonObject.getAsJsonObject("balances").entrySet()
                .forEach { (a, v) -> token.balances[a.lowercase()] = units(v.asString, token.decimals) }
            tokens[c.lowercase()] = token
        }
        cfg.getAsJsonArray("pairs").map { it.asJsonObject }.forEach { p ->
            val a = p.get("a").asString.lowercase()
            val b = p.get("b").asString.lowercase()
            pools += Pool(a, b, units(p.get("reserveA").asString, tokens.getValue(a).decimals),
                units(p.get("reserveB").asString, tokens.getValue(b).decimals))
        }
    }

    private fun units(amount: String, decimals: Int) = BigDecimal(amount).movePointRight(decimals).toBigInteger()

    /** Answers one JSON-RPC request body. */
    @Synchronized
    fun rpc(body: String): String {
        val req = JsonParser.parseString(body).asJsonObject
        val out = JsonObject()
        out.addProperty("jsonrpc", "2.0")
        out.add("id", req.get("id"))
        try {
            out.add("result", call(req.get("method").asString, req.getAsJsonArray("params") ?: JsonArray()))
        } catch (e: RpcError) {
            out.add("error", JsonObject().apply { addProperty("code", -32000); addProperty("message", e.message) })
        } catch (e: Revert) {
            out.add("error", JsonObject().apply { addProperty("code", 3); addProperty("message", "execution reverted: ${e.message}") })
        }
        return out.toString()
    }

    private fun hex(n: BigInteger) = com.google.gson.JsonPrimitive(Numeric.encodeQuantity(n))
    private fun hex(n: Long) = hex(BigInteger.valueOf(n))
    private fun addr(e: JsonElement?) = e?.takeIf { !it.isJsonNull }?.asString?.lowercase()

    /**
     * Unlike a node, eth_getBalance and eth_getTransactionCount ignore the block tag, so "pending"
     * and a past block both give the current value, and an unknown method gets code -32000 where a
     * node answers -32601.
     */
    private fun call(method: String, params: JsonArray): JsonElement = when (method) {
        "eth_blockNumber" -> hex(block)
        "eth_gasPrice" -> hex(gasPrice)
        "eth_getBalance" -> hex(native[addr(params[0])] ?: BigInteger.ZERO)
        "eth_getTransactionCount" -> hex(nonces[addr(params[0])] ?: BigInteger.ZERO)
        "eth_estimateGas" -> {
            val tx = params[0].asJsonObject
            hex(gasFor(addr(tx.get("to")), Numeric.hexStringToByteArray(tx.get("data")?.asString ?: tx.get("input")?.asString ?: "")))
        }
        "eth_call" -> {
            val tx = params[0].asJsonObject
            com.google.gson.JsonPrimitive(view(addr(tx.get("to")) ?: "", tx.get("data")?.asString ?: tx.get("input")?.asString ?: "0x"))
        }
        "eth_sendRawTransaction" -> com.google.gson.JsonPrimitive(send(params[0].asString))
        "eth_getTransactionReceipt" -> params[0].asString.lowercase().let { hash ->
            receipts[hash]?.takeIf { System.currentTimeMillis() >= (minedAt[hash] ?: 0L) } ?: JsonNull.INSTANCE
        }
        else -> throw RpcError("the method $method does not exist/is not available")
    }

    /**
     * A node runs the call to measure gas; this stub charges 21,000 plus 4 per zero and 16 per
     * other data byte, and a flat 40,000 more for any call with data to a known token or the
     * router. For example, 68 data bytes with 4 zeros give 21,000 + 16 + 1,024 + 40,000 = 62,040.
     */
    private fun gasFor(to: String?, data: ByteArray): BigInteger {
        val intrinsic = 21_000L + data.sumOf { if (it.toInt() == 0) 4L else 16L }
        val execution = if (data.isNotEmpty() && (to in tokens || to == router)) 40_000L else 0L
        return BigInteger.valueOf(intrinsic + execution)
    }

    // ---------------- read-only calls ----------------

    private fun methodId(signature: String) = Hash.sha3String(signature).substring(0, 10)

    private val balanceOf = methodId("balanceOf(address)")
    private val getAmountsOut = methodId("getAmountsOut(uint256,address[])")
    private val transfer = methodId("transfer(address,uint256)")
    private val approve = methodId("approve(address,uint256)")
    private val ethForTokens = methodId("swapExactETHForTokens(uint256,address[],address,uint256)")
    private val tokensForEth = methodId("swapExactTokensForETH(uint256,uint256,address[],address,uint256)")
    private val tokensForTokens = methodId("swapExactTokensForTokens(uint256,uint256,address[],address,uint256)")

    private val uint = TypeReference.create(Uint256::class.java)
    private val address = TypeReference.create(Address::class.java)
    private val addressArray = object : TypeReference<DynamicArray<Address>>() {}

    @Suppress("UNCHECKED_CAST")
    private fun args(data: String, vararg types: TypeReference<*>): List<Any> {
        val clean = Numeric.cleanHexPrefix(data)
        val values = FunctionReturnDecoder.decode(clean.substring(8), types.toList() as List<TypeReference<Type<*>>>)
        if (values.size != types.size) throw Revert("bad call data")
        return values.map { v ->
            when (v) {
                is Address -> v.value.lowercase()
                is DynamicArray<*> -> v.value.map { (it as Address).value.lowercase() }
                else -> v.value as Any
            }
        }
    }

    private fun selector(data: String) = "0x" + Numeric.cleanHexPrefix(data).take(8).lowercase()

    private fun view(to: String, data: String): String {
        val token = tokens[to]
        val result: List<Type<*>> = when {
            // eth_call here knows only a token's balanceOf and the router's getAmountsOut;
            // anything else, such as decimals or allowance, reverts, where a real ERC-20 or router
            // answers.
            token != null && selector(data) == balanceOf ->
                listOf(Uint256(token.balances[args(data, address)[0] as String] ?: BigInteger.ZERO))
            to == router && selector(data) == getAmountsOut -> {
                val a = args(data, uint, addressArray)
                @Suppress("UNCHECKED_CAST")
                listOf(DynamicArray(Uint256::class.java, amountsOut(a[0] as BigInteger, a[1] as List<String>).map { Uint256(it) }))
            }
            else -> throw Revert("no such function at $to")
        }
        return "0x" + FunctionEncoder.encodeConstructor(result)
    }

    private fun pool(x: String, y: String) =
        pools.firstOrNull { (it.a == x && it.b == y) || (it.a == y && it.b == x) } ?: throw Revert("no pair $x/$y")

    private fun reserves(p: Pool, from: String) = if (p.a == from) p.reserveA to p.reserveB else p.reserveB to p.reserveA

    /** The router's constant-product quote with its 0.25% fee, hop by hop along the path. */
    private fun amountsOut(amountIn: BigInteger, path: List<String>): List<BigInteger> {
        if (path.size < 2) throw Revert("invalid path")
        val amounts = mutableListOf(amountIn)
        for (i in 0 until path.size - 1) {
            val (rIn, rOut) = reserves(pool(path[i], path[i + 1]), path[i])
            val inWithFee = amounts.last() * BigInteger.valueOf(9975)
            amounts += inWithFee * rOut / (rIn * BigInteger.valueOf(10000) + inWithFee)
        }
        return amounts
    }

    // ---------------- transactions ----------------

    private fun send(raw: String): String {
        landsFirst?.let { landsFirst = null; send(it) }
        val tx = try {
            TransactionDecoder.decode(raw) as? SignedRawTransaction
        } catch (e: Exception) {
            null
        } ?: throw RpcError("rlp: invalid transaction")
        val from = try { tx.from.lowercase() } catch (e: Exception) { throw RpcError("invalid sender") }
        val v = Numeric.toBigInt(tx.signatureData.v).toLong()
        if (v == 27L || v == 28L) throw RpcError("only replay-protected (EIP-155) transactions allowed over RPC")
        if ((v - 35) / 2 != chainId) throw RpcError("invalid chain id for signer")
        val expected = nonces[from] ?: BigInteger.ZERO
        if (tx.nonce < expected) throw RpcError("nonce too low")
        // A real node queues a transaction whose nonce is ahead and returns its hash; this stub
        // refuses it.
        if (tx.nonce > expected) throw RpcError("nonce too high")
        val data = tx.data ?: ""
        val to = tx.to?.lowercase()
        val gasUsed = gasFor(to, Numeric.hexStringToByteArray(data))
        if (gasUsed > tx.gasLimit) throw RpcError("intrinsic gas too low")
        val balance = native[from] ?: BigInteger.ZERO
        if (balance < tx.gasLimit * tx.gasPrice + tx.value) throw RpcError("insufficient funds for gas * price + value")

        // State changes as soon as a transaction is accepted, so balances and nonces already show
        // it while blockTimeMs still hides its receipt; on a node they change only when it is
        // mined.
        native[from] = balance - gasUsed * tx.gasPrice
        nonces[from] = expected + BigInteger.ONE
        val ok = try {
            execute(from, to ?: "", tx.value, data)
            true
        } catch (e: Revert) {
            false
        }
        val hash = Hash.sha3(raw.lowercase().let { if (it.startsWith("0x")) it else "0x$it" })
        block++
        minedAt[hash] = System.currentTimeMillis() + blockTimeMs
        receipts[hash] = JsonObject().apply {
            addProperty("transactionHash", hash)
            addProperty("transactionIndex", "0x0")
            addProperty("blockHash", Hash.sha3(Numeric.encodeQuantity(BigInteger.valueOf(block))))
            addProperty("blockNumber", Numeric.encodeQuantity(BigInteger.valueOf(block)))
            addProperty("from", from)
            addProperty("to", to)
            addProperty("cumulativeGasUsed", Numeric.encodeQuantity(gasUsed))
            addProperty("gasUsed", Numeric.encodeQuantity(gasUsed))
            addProperty("effectiveGasPrice", Numeric.encodeQuantity(tx.gasPrice))
            add("contractAddress", JsonNull.INSTANCE)
            // Receipts carry no logs, though a real token transfer or swap emits events.
            add("logs", JsonArray())
            addProperty("logsBloom", "0x" + "0".repeat(512))
            addProperty("type", "0x0")
            addProperty("status", if (ok) "0x1" else "0x0")
        }
        return hash
    }

    private fun move(map: HashMap<String, BigInteger>, from: String, to: String, amount: BigInteger) {
        val have = map[from] ?: BigInteger.ZERO
        if (have < amount) throw Revert("transfer amount exceeds balance")
        map[from] = have - amount
        map[to] = (map[to] ?: BigInteger.ZERO) + amount
    }

    /** Applies a call; a Revert leaves the ledger as it was (all checks come before any change). */
    @Suppress("UNCHECKED_CAST")
    private fun execute(from: String, to: String, value: BigInteger, data: String) {
        val token = tokens[to]
        val call = if (Numeric.cleanHexPrefix(data).isEmpty()) null else selector(data)
        when {
            call == null && token == null && to != router -> move(native, from, to, value)
            token != null && call == transfer -> {
                val a = args(data, address, uint)
                move(token.balances, from, a[0] as String, a[1] as BigInteger)
            }
            token != null && call == approve -> {
                val a = args(data, address, uint)
                token.allowances[from to a[0] as String] = a[1] as BigInteger
            }
            to == router && call == ethForTokens -> {
                // The deadline argument is decoded but never checked, here or in the token swaps
                // below, unlike the router, which reverts once it has passed.
                val a = args(data, uint, addressArray, address, uint)
                val path = a[1] as List<String>
                if (path.first() != wrapped) throw Revert("INVALID_PATH")
                swap(value, path, a[0] as BigInteger, a[2] as String) { native[from] = (native[from] ?: BigInteger.ZERO) - value }
            }
            to == router && (call == tokensForEth || call == tokensForTokens) -> {
                val a = args(data, uint, uint, addressArray, address, uint)
                val amountIn = a[0] as BigInteger
                val path = a[2] as List<String>
                if (call == tokensForEth && path.last() != wrapped) throw Revert("INVALID_PATH")
                val source = tokens[path.first()] ?: throw Revert("unknown token")
                val allowed = source.allowances[from to router] ?: BigInteger.ZERO
                if (allowed < amountIn) throw Revert("TransferHelper: TRANSFER_FROM_FAILED")
                if ((source.balances[from] ?: BigInteger.ZERO) < amountIn) throw Revert("TransferHelper: TRANSFER_FROM_FAILED")
                swap(amountIn, path, a[1] as BigInteger, a[3] as String, toNative = call == tokensForEth) {
                    source.allowances[from to router] = allowed - amountIn
                    source.balances[from] = source.balances.getValue(from) - amountIn
                }
            }
            else -> throw Revert("function not supported")
        }
    }

    private fun swap(amountIn: BigInteger, path: List<String>, minOut: BigInteger, recipient: String,
                     toNative: Boolean = false, pay: () -> Unit) {
        val amounts = amountsOut(amountIn, path)
        if (amounts.last() < minOut) throw Revert("PancakeRouter: INSUFFICIENT_OUTPUT_AMOUNT")
        pay()
        for (i in 0 until path.size - 1) {
            val p = pool(path[i], path[i + 1])
            if (p.a == path[i]) {
                p.reserveA += amounts[i]; p.reserveB -= amounts[i + 1]
            } else {
                p.reserveB += amounts[i]; p.reserveA -= amounts[i + 1]
            }
        }
        val out = amounts.last()
        val target = if (toNative) native else tokens.getValue(path.last()).balances
        target[recipient] = (target[recipient] ?: BigInteger.ZERO) + out
    }

    /** Read access for runs that show what the ledger holds. */
    @Synchronized
    fun balance(account: String, token: String? = null): BigInteger =
        (if (token == null) native else tokens.getValue(token.lowercase()).balances)[account.lowercase()] ?: BigInteger.ZERO
}
