// Stand-ins for the servers the app talks to, on loopback only: one HTTPS server on
// 127.0.0.1:443 that answers for the host names in stubs/hosts (EVM JSON-RPC of BNB Smart Chain
// and Ethereum, TronGrid's HTTP API, CoinGecko and GeckoTerminal prices, the token list), and
// TRON's gRPC Wallet / WalletSolidity services on 127.0.0.1:50051 / 50052. State comes from
// stubs/ledger.json and stubs/tokens.json. The runs resolve those names here with
// -Djdk.net.hosts.file=stubs/hosts and trust target/stubs.p12 (made by build/android.groovy).
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandIns {

    private val root = File(System.getProperty("stubs.dir", "stubs"))

    @Volatile lateinit var chains: Map<String, EvmChain>
        private set
    @Volatile lateinit var tron: TronChain
        private set
    private lateinit var prices: JsonObject
    private var started = false

    private val evmHosts = mapOf(
        "bsc-dataseed.binance.org" to "BSC", "rpc.ankr.com" to "BSC", "1rpc.io" to "BSC",
        "cloudflare-eth.com" to "ETH", "ethereum.publicnode.com" to "ETH", "rpc.builder0x69.io" to "ETH"
    )

    /** Starts the servers once per JVM and loads the initial ledger. */
    @Synchronized
    fun start() {
        if (started) return
        reset()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 64)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { ex -> handle(ex) }
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-https").apply { isDaemon = true } }
        https.start()
        TronGrpc.start(50051, 50052)
        started = true
    }

    /** Puts every balance, pool and price back to what stubs/ledger.json says. */
    @Synchronized
    fun reset() {
        val ledger = JsonParser.parseString(File(root, "ledger.json").readText()).asJsonObject
        chains = ledger.getAsJsonObject("evm").entrySet().associate { (name, cfg) -> name to EvmChain(cfg.asJsonObject) }
        tron = TronChain(ledger.getAsJsonObject("tron"))
        prices = ledger.getAsJsonObject("prices")
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stubs.p12")).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keys.init(store, password)
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().decodeToString()
        val (status, text) = try {
            when {
                host in evmHosts -> chains.getValue(evmHosts.getValue(host))
                    .let { if (it.down) 503 to """{"error":"service unavailable"}""" else 200 to it.rpc(body) }
                host == "api.trongrid.io" -> tron.http(ex.requestMethod, path, body)
                // Only the ids parameter is read and the answer is always in usd; CoinGecko
                // instead requires vs_currencies and answers in each currency asked for.
                host == "api.coingecko.com" && path == "/api/v3/simple/price" -> 200 to coingecko(ex.requestURI.query ?: "")
                host == "api.geckoterminal.com" -> geckoTerminal(path)
                host == "tokens.example" && path == "/wallet/tokens.json" -> 200 to File(root, "tokens.json").readText()
                else -> 404 to """{"error":"not found"}"""
            }
        } catch (e: Exception) {
            500 to """{"error":"${e.message}"}"""
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun coingecko(query: String): String {
        val ids = query.split('&').firstOrNull { it.startsWith("ids=") }?.removePrefix("ids=")?.split(',') ?: emptyList()
        val table = prices.getAsJsonObject("coingecko")
        val out = JsonObject()
        ids.filter { table.has(it) }.forEach { id -> out.add(id, JsonObject().apply { add("usd", table.get(id)) }) }
        return out.toString()
    }

    private fun geckoTerminal(path: String): Pair<Int, String> {
        val parts = path.removePrefix("/api/v2/networks/").split('/')
        if (parts.size != 3 || parts[1] != "tokens") return 404 to """{"errors":[{"status":"404"}]}"""
        val price = prices.getAsJsonObject("geckoterminal").getAsJsonObject(parts[0])
            ?.entrySet()?.firstOrNull { it.key.equals(parts[2], true) }?.value
            ?: return 404 to """{"errors":[{"status":"404","title":"Not Found"}]}"""
        val attributes = JsonObject().apply { addProperty("address", parts[2]); add("price_usd", price) }
        val data = JsonObject().apply { addProperty("type", "token"); add("attributes", attributes) }
        return 200 to JsonObject().apply { add("data", data) }.toString()
    }
}
