// Stand-in for a TRON node: TronGrid's HTTP account API and the gRPC Wallet / WalletSolidity calls
// that trident makes (GetBlock, GetNowBlock2, BroadcastTransaction, GetTransactionById). Broadcast
// checks the signature against the owner address and the balance, then moves TRX or a TRC-20
// token (transfer(address,uint256) call data) on the ledger; a token transfer above the balance is
// kept with the result REVERT. Lookups by id find a transaction blockTimeMs after it is accepted.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.ByteString
import io.grpc.stub.StreamObserver
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.math.BigDecimal
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.tron.trident.api.GrpcAPI
import org.tron.trident.api.WalletGrpc
import org.tron.trident.api.WalletSolidityGrpc
import org.tron.trident.proto.Chain
import org.tron.trident.proto.Contract
import org.tron.trident.proto.Response
import org.tron.trident.utils.Base58Check
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

class TronChain(cfg: JsonObject) {

    private val trx = HashMap<String, BigInteger>()
    private val trc20 = HashMap<String, HashMap<String, BigInteger>>()
    private val transactions = HashMap<String, Chain.Transaction>()
    private val shownAt = HashMap<String, Long>()
    /** How long an accepted transaction stays unknown to lookups by id; a test may set it. */
    @Volatile var blockTimeMs = 0L
    private var number = 70_000_000L

    init {
        cfg.getAsJsonObject("trx").entrySet().forEach { (a, v) -> trx[a] = BigDecimal(v.asString).movePointRight(6).toBigInteger() }
        cfg.getAsJsonObject("trc20").entrySet().forEach { (c, t) ->
            val decimals = t.asJsonObject.get("decimals").asInt
            trc20[c] = HashMap(t.asJsonObject.getAsJsonObject("balances").entrySet()
                .associate { (a, v) -> a to BigDecimal(v.asString).movePointRight(decimals).toBigInteger() })
        }
    }

    private fun exists(address: String) = address in trx || trc20.values.any { address in it }

    /** TronGrid's HTTP API: POST /wallet/getaccount and GET /v1/accounts/{address}. */
    @Synchronized
    fun http(method: String, path: String, body: String): Pair<Int, String> = when {
        method == "POST" && path == "/wallet/getaccount" -> {
            val address = JsonParser.parseString(body).asJsonObject.get("address").asString
            val out = JsonObject()
            if (exists(address)) {
                out.addProperty("address", address)
                trx[address]?.takeIf { it.signum() > 0 }?.let { out.addProperty("balance", it) }
            }
            200 to out.toString()
        }
        method == "GET" && path.startsWith("/v1/accounts/") -> {
            val address = path.removePrefix("/v1/accounts/")
            val data = JsonArray()
            if (exists(address)) {
                val tokens = JsonArray()
                trc20.forEach { (contract, balances) ->
                    balances[address]?.let { tokens.add(JsonObject().apply { addProperty(contract, it.toString()) }) }
                }
                data.add(JsonObject().apply {
                    addProperty("address", address)
                    addProperty("balance", trx[address] ?: BigInteger.ZERO)
                    add("trc20", tokens)
                })
            }
            200 to JsonObject().apply { add("data", data); addProperty("success", true) }.toString()
        }
        else -> 404 to """{"Error":"not found"}"""
    }

    @Synchronized
    fun headBlock(): Response.BlockExtention {
        // The block id here is SHA-256 of the number's decimal text, with the number in its first
        // 8 bytes; a node hashes the block header instead.
        val id = ByteArray(32).also { MessageDigest.getInstance("SHA-256").digest(number.toString().toByteArray()).copyInto(it) }
        BigInteger.valueOf(number).toByteArray().let { n -> n.copyInto(id, 8 - n.size) }
        val raw = Chain.BlockHeader.raw.newBuilder().setNumber(number).setTimestamp(System.currentTimeMillis())
        return Response.BlockExtention.newBuilder()
            .setBlockid(ByteString.copyFrom(id))
            .setBlockHeader(Chain.BlockHeader.newBuilder().setRawData(raw))
            .build()
    }

    @Synchronized
    fun transaction(id: ByteString): Chain.Transaction = Numeric.toHexStringNoPrefix(id.toByteArray()).let { txid ->
        transactions[txid]?.takeIf { System.currentTimeMillis() >= shownAt.getValue(txid) } ?: Chain.Transaction.getDefaultInstance()
    }

    private fun base58(bytes: ByteString) = Base58Check.bytesToBase58(bytes.toByteArray())

    private fun fail(code: Response.TransactionReturn.response_code, message: String) =
        Response.TransactionReturn.newBuilder().setResult(false).setCode(code).setMessage(ByteString.copyFromUtf8(message)).build()

    /** Verifies, applies and records one signed transaction. */
    @Synchronized
    fun broadcast(tx: Chain.Transaction): Response.TransactionReturn {
        val hash = MessageDigest.getInstance("SHA-256").digest(tx.rawData.toByteArray())
        val txid = Numeric.toHexStringNoPrefix(hash)
        // Expiration and reference block are never checked, unlike a node, which rejects expired
        // transactions or ones whose reference block does not match.
        if (txid in transactions) return fail(Response.TransactionReturn.response_code.DUP_TRANSACTION_ERROR, "Dup transaction.")
        val contract = tx.rawData.contractList.firstOrNull()
            ?: return fail(Response.TransactionReturn.response_code.CONTRACT_VALIDATE_ERROR, "no contract")
        val owner = when (contract.type) {
            Chain.Transaction.Contract.ContractType.TransferContract ->
                contract.parameter.unpack(Contract.TransferContract::class.java).ownerAddress
            Chain.Transaction.Contract.ContractType.TriggerSmartContract ->
                contract.parameter.unpack(Contract.TriggerSmartContract::class.java).ownerAddress
            else -> return fail(Response.TransactionReturn.response_code.CONTRACT_VALIDATE_ERROR, "contract type not supported")
        }
        val signer = try {
            val sig = tx.getSignature(0).toByteArray()
            val v = (sig[64].toInt() and 0xff).let { if (it < 27) it + 27 else it }.toByte()
            val key = Sign.signedMessageHashToKey(hash, Sign.SignatureData(v, sig.copyOfRange(0, 32), sig.copyOfRange(32, 64)))
            "41" + Keys.getAddress(key)
        } catch (e: Exception) {
            null
        }
        // Only the first signature is checked, against the owner itself; permissions and
        // multi-signature are ignored, unlike a node.
        if (signer != Numeric.toHexStringNoPrefix(owner.toByteArray()))
            return fail(Response.TransactionReturn.response_code.SIGERROR, "Validate signature error: signature does not match the owner address")
        val from = base58(owner)
        var result = Chain.Transaction.Result.contractResult.SUCCESS
        if (contract.type == Chain.Transaction.Contract.ContractType.TransferContract) {
            val transfer = contract.parameter.unpack(Contract.TransferContract::class.java)
            val amount = BigInteger.valueOf(transfer.amount)
            val have = trx[from] ?: BigInteger.ZERO
            if (have < amount) return fail(Response.TransactionReturn.response_code.CONTRACT_VALIDATE_ERROR,
                "Validate TransferContract error, balance is not sufficient.")
            val to = base58(transfer.toAddress)
            trx[from] = have - amount
            trx[to] = (trx[to] ?: BigInteger.ZERO) + amount
        } else {
            val trigger = contract.parameter.unpack(Contract.TriggerSmartContract::class.java)
            val balances = trc20[base58(trigger.contractAddress)]
                ?: return fail(Response.TransactionReturn.response_code.CONTRACT_VALIDATE_ERROR, "No contract or not a smart contract")
            val data = Numeric.toHexStringNoPrefix(trigger.data.toByteArray())
            // Any call data other than transfer(address,uint256) is refused without being
            // recorded; a node would run the contract's code.
            if (!data.startsWith("a9059cbb") || data.length < 8 + 128)
                return fail(Response.TransactionReturn.response_code.CONTRACT_EXE_ERROR, "REVERT opcode executed")
            val to = Base58Check.bytesToBase58(Numeric.hexStringToByteArray("41" + data.substring(8 + 24, 8 + 64)))
            val amount = BigInteger(data.substring(8 + 64, 8 + 128), 16)
            val have = balances[from] ?: BigInteger.ZERO
            if (have < amount) {
                // As on a node, a call that reverts is still taken into a block, with its result.
                result = Chain.Transaction.Result.contractResult.REVERT
            } else {
                // No bandwidth, energy or account-creation fee is taken here, unlike a node, which
                // burns TRX for these.
                balances[from] = have - amount
                balances[to] = (balances[to] ?: BigInteger.ZERO) + amount
            }
        }
        // A node's stored transaction carries its execution result.
        transactions[txid] = tx.toBuilder()
            .addRet(Chain.Transaction.Result.newBuilder().setContractRet(result))
            .build()
        shownAt[txid] = System.currentTimeMillis() + blockTimeMs
        // Each accepted transaction advances the head by one block; a node makes blocks on a timer
        // whatever the traffic.
        number++
        return Response.TransactionReturn.newBuilder().setResult(true)
            .setCode(Response.TransactionReturn.response_code.SUCCESS).build()
    }

    /** Read access for runs that show what the ledger holds (raw units). */
    @Synchronized
    fun balance(account: String, contract: String? = null): BigInteger =
        (if (contract == null) trx else trc20.getValue(contract))[account] ?: BigInteger.ZERO
}

/** trident's gRPC endpoints, answered from StandIns.tron. */
object TronGrpc {

    private fun <T> StreamObserver<T>.reply(value: T) {
        onNext(value)
        onCompleted()
    }

    fun start(walletPort: Int, solidityPort: Int) {
        // Any Wallet call not overridden here answers UNIMPLEMENTED, as grpc-java's ImplBase does.
        val wallet = object : WalletGrpc.WalletImplBase() {
            override fun getBlock(request: GrpcAPI.BlockReq, response: StreamObserver<Response.BlockExtention>) =
                response.reply(StandIns.tron.headBlock())
            override fun broadcastTransaction(request: Chain.Transaction, response: StreamObserver<Response.TransactionReturn>) =
                response.reply(StandIns.tron.broadcast(request))
            override fun getTransactionById(request: GrpcAPI.BytesMessage, response: StreamObserver<Chain.Transaction>) =
                response.reply(StandIns.tron.transaction(request.value))
        }
        val solidity = object : WalletSolidityGrpc.WalletSolidityImplBase() {
            // The head block is given here, unlike a node's solidity API, which gives the latest
            // solidified block behind the head.
            override fun getBlock(request: GrpcAPI.BlockReq, response: StreamObserver<Response.BlockExtention>) =
                response.reply(StandIns.tron.headBlock())
        }
        NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", walletPort)).addService(wallet).build().start()
        NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", solidityPort)).addService(solidity).build().start()
    }
}
