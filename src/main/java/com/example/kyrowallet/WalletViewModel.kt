/*
 * Holds the wallet screen's Compose state (chain balances, token list, prices, the built asset
 * list, the activity list and the state of the current transaction) and runs the blockchain calls
 * that fill it. refreshAll reads balances, then prices, then calls buildAssetsNow to merge them
 * into assets. Sends start at sendAsset, which records an activity item and dispatches by asset
 * type and chain to a send method. That method moves txState along, updates the item through
 * ActivityManager and, on EVM chains, polls for a receipt. init should run first: until appContext
 * is set, the activity-list helpers leave the list and storage untouched, and no wallet or account
 * change triggers a refresh.
 */
package com.example.kyrowallet

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.kyrowallet.activity.ActivityItem
import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus
import com.example.kyrowallet.activity.ActivityType
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.network.PriceApi
import com.example.kyrowallet.data.network.TokenApi
import com.example.kyrowallet.data.network.Web3Provider
import com.example.kyrowallet.data.price.PriceEngine
import com.example.kyrowallet.data.repository.BlockchainRepository
import com.example.kyrowallet.data.repository.TokenRepository
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.model.TokenJson
import com.example.kyrowallet.storage.ActivityStorage
import com.example.kyrowallet.ui.utils.readableError
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Optional
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.web3j.protocol.Web3j
import org.web3j.protocol.core.methods.response.TransactionReceipt

@Suppress("unused")
class WalletViewModel : ViewModel() {

    internal val repository = BlockchainRepository()

    var bnbBalance by mutableStateOf("0.0")
        private set

    var ethBalance by mutableStateOf("0.0")
        private set

    var trxBalance by mutableStateOf("0.0")
        private set

    var tokenList by mutableStateOf<List<TokenJson>>(emptyList())
        private set

    /**
     * Set to true only in loadTokenList, after both tokenList and TokenRepository hold the fetched
     * list.
     */
    private var tokenListReady = false

    var assets by mutableStateOf<List<Asset>>(emptyList())
        private set

    /**
     * Keyed by symbol; refreshAll upper-cases token symbols before adding them, so "usdt" and
     * "USDT" share one entry.
     */
    var prices by mutableStateOf<Map<String, Double>>(emptyMap())
        private set

    var activityList by mutableStateOf<List<ActivityItem>>(emptyList())
        private set

    /**
     * Guards refreshAll together with lastRefreshTime: isRefreshing covers a run still in
     * progress, the timestamp covers calls made within 800 ms of each other.
     */
    private var isRefreshing = false

    private var lastRefreshTime = 0L
    /**
     * Set by init; while it is null, createActivity, updateActivityStatus and updateActivityTxHash
     * change neither activityList nor storage.
     */
    internal var appContext: Context? = null

    /**
     * TRC20 balances fetched for cachedWallet; buildAssetsNow clears the map at its start, so at
     * most one fetch happens per build.
     */
    private var cachedWallet: String? = null
    private var trc20BalancesCache: Map<String, String>? = null
    private var lastTrc20Call: String? = null

    /**
     * Each notifySwapUpdate call bumps this counter, and any composable reading it recomposes on
     * the change.
     */
    var swapRefresh by mutableStateOf(0)
        internal set

    fun notifySwapUpdate() {
        swapRefresh++
    }

    /**
     * Returns an Int drawable resource for the three native symbols and, for anything else, the
     * matching token's logo string, or an empty string when no token matches or its logo is blank.
     */
    fun getTokenIcon(symbol: String): Any {
        val normalized = symbol.uppercase().trim()
        return when (normalized) {
            "ETH" -> R.drawable.eth
            "BNB" -> R.drawable.bnb
            "TRX" -> R.drawable.trx
            else -> {
                tokenList.firstOrNull {
                    it.symbol.equals(symbol, ignoreCase = true)
                }?.logo?.takeIf { it.isNotBlank() } ?: ""
            }
        }
    }

    /**
     * sendBnb walks Idle, Loading, Submitted, Pending, then Success or Error, and back to Idle
     * after success; the other send paths skip some of these states.
     */
    sealed class TxState {
        object Idle : TxState()
        object Loading : TxState()
        data class Submitted(val hash: String) : TxState()
        object Pending : TxState()
        data class Success(val hash: String) : TxState()
        data class Error(val message: String) : TxState()
    }

    /**
     * The id doubles as the placeholder txHash and as the timestamp, which is how
     * updateActivityTxHash later finds the item. Two calls in the same millisecond produce the
     * same id, and lookups then hit only the first item.
     */
    fun createActivity(
        asset: Asset,
        to: String,
        amount: String
    ): String {

        val id = System.currentTimeMillis().toString()

        val item = ActivityItem(
            txHash = id,
            type = ActivityType.SEND,
            tokenSymbol = asset.symbol,
            tokenAddress = asset.contract,
            chain = asset.chain,
            iconUrl = asset.iconUrl,
            amount = amount,
            fromAddress = when(asset.chain){
                "TRON" -> SessionManager.activeWallet.tronAddress
                else -> SessionManager.activeWallet.evmAddress
            },
            toAddress = to,
            status = ActivityStatus.SUBMITTED,
            timestamp = id.toLong()
        )

        appContext?.let { ctx ->
            val updated = activityList.toMutableList()
            // Index 0 keeps the list newest first.
            updated.add(0,item)
            activityList = updated
            ActivityStorage.save(ctx, updated)
        }

        return id
    }

    /**
     * The callbacks registered here call refreshAll on a wallet or account change, subject to that
     * method's guards.
     */
    fun init(context: Context) {
        appContext = context

        ActivityManager.init(context)

        activityList = ActivityStorage.load(context).toMutableList()


        SessionManager.setOnWalletChanged { refreshAll() }
        SessionManager.setOnAccountChanged { refreshAll() }
    }

    /**
     * Matches on txHash or on the timestamp string, so the item is found both before its
     * placeholder hash is replaced and after. Only the first match changes; with no match nothing
     * happens.
     */
    fun updateActivityStatus(
        activityId: String,
        status: ActivityStatus
    ) {

        val list = activityList.toMutableList()

        val index = list.indexOfFirst {
            it.txHash == activityId ||
                    it.timestamp.toString() == activityId
        }

        if (index != -1) {

            val old = list[index]

            list[index] = old.copy(status = status)

            activityList = list

            appContext?.let {
                ActivityStorage.save(it, activityList)
            }
        }
    }

    /**
     * Matches only by timestamp, since txHash may still be the placeholder or already the real
     * hash. Setting the hash also moves the status to PENDING.
     */
    fun updateActivityTxHash(
        activityId: String,
        txHash: String
    ) {

        val list = activityList.toMutableList()

        val index = list.indexOfFirst {
            it.timestamp.toString() == activityId
        }

        if (index != -1) {

            val old = list[index]

            list[index] = old.copy(
                txHash = txHash,
                status = ActivityStatus.PENDING
            )

            activityList = list

            appContext?.let {
                ActivityStorage.save(it, activityList)
            }
        }
    }

    var txState by mutableStateOf<TxState>(TxState.Idle)
        private set
    var gasFee by mutableStateOf("0.0")
        internal set
    var txDuration by mutableStateOf(0L)
        private set
    private var startTime = 0L

    /**
     * Elapsed milliseconds from startTime to now; the result depends on startTime having been set
     * beforehand.
     */
    fun updateTxTimer() {
        txDuration = System.currentTimeMillis() - startTime
    }


    fun loadGasEstimate(asset: Asset? = null) {
        viewModelScope.launch {
            loadGasEstimateBody(asset)
        }
    }

    /**
     * The launch runs on Dispatchers.IO, so onResult is called from whatever thread the
     * package-level function uses.
     */
    fun fetchSwapQuoteOnChain(
        from: Asset,
        to: Asset,
        amount: BigDecimal,
        onResult: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {

            // The package qualifier picks the package-level function of the same name, which takes
            // the amount first.
            com.example.kyrowallet.fetchSwapQuoteOnChain(amount, from, to, onResult)

        }
    }

    fun approveToken(
        tokenAddress: String,
        spender: String,
        amount: BigInteger,
        onResult: (Boolean) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            // Delegates to approveTokenRoutine; spender comes before amount and tokenAddress
            // there.
            approveTokenRoutine(spender, amount, tokenAddress, onResult)
        }
    }

    fun swapTokens(
        from: Asset,
        to: Asset,
        amount: BigDecimal,
        onResult: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {

            // With the amount first, this call resolves to a different swapTokens overload, not to
            // this method.
            swapTokens(amount, from, to, onResult)
        }
    }

    /**
     * The screen-level tokenList is assigned before TokenRepository, and the ready flag is set
     * only after both.
     */
    fun loadTokenList() {
        viewModelScope.launch {
            val result = TokenApi.fetchTokens()
            tokenList = result
            TokenRepository.setTokens(result)   // đồng bộ
            tokenListReady = true
        }
    }
    /**
     * Example: a call at t=1000 runs and stores 1000; a call at t=1500 returns (500 < 800); a call
     * at t=1900 runs if the first has finished. The time is stored before the launch, so a rapid
     * second call is dropped before isRefreshing is even set.
     */
    fun refreshAll() {

        if (isRefreshing) return
        if (System.currentTimeMillis() - lastRefreshTime < 800) return

        lastRefreshTime = System.currentTimeMillis()

        viewModelScope.launch {

            isRefreshing = true

            try {

                // loadTokenList starts its own coroutine and is not awaited, so the price loop and
                // buildAssetsNow below use whatever tokenList held when they run.
                loadTokenList()

                val wallet = SessionManager.activeWallet

                // The three balances are read one after another and stored before prices are
                // fetched; buildAssetsNow later reads the BNB and ETH values from these fields.
                bnbBalance = repository.getBnbBalance(wallet.address)
                ethBalance = repository.getEthBalance(wallet.address)
                trxBalance = repository.getTrxBalance(wallet.tronAddress)

                // load prices trước
                val priceMap = PriceApi.getPrices().toMutableMap()

                // fix stable
                priceMap["USDT.z"] = 1.0
                priceMap["USDTF"] = 1.0

                // lấy price theo tokenList (đã có contract + chain + symbol)
                tokenList.forEach { token ->
                    val key = token.symbol.uppercase()

                    // Only symbols still missing after the API result and the two fixed stablecoin
                    // entries get a PriceEngine lookup, so those fixed entries always win over a
                    // live price.
                    if (!priceMap.containsKey(key)) {

                        val livePrice = PriceEngine.getPrice(
                            token.symbol,
                            token.chain,
                            token.contract
                        )

                        priceMap[key] = livePrice.toDouble()
                    }
                }

                // Prices are published before buildAssetsNow, which reads this map to price each
                // asset.
                prices = priceMap

                buildAssetsNow()

            } finally {
                isRefreshing = false
            }
        }
    }

    /**
     * A call that arrives while a build runs returns at once without building.
     */
    private var isBuildingAssets = false

    /**
     * Returns early when the EVM address is empty. The TRX balance is fetched again here rather
     * than taken from trxBalance, while BNB and ETH come from the state fields.
     */
    private suspend fun buildAssetsNow() {

        val wallet = SessionManager.activeWallet

        if (wallet.address.isEmpty()) return
        if (isBuildingAssets) return
        isBuildingAssets = true

        try {

            trc20BalancesCache = null
            val trxBal =
                repository.getTrxBalance(wallet.tronAddress).toDoubleOrNull() ?: 0.0
            val bnbBal = bnbBalance.toDoubleOrNull() ?: 0.0
            val ethBal = ethBalance.toDoubleOrNull() ?: 0.0

            // Native assets carry an empty contract and decimals 18, 18 and 6, and default to
            // price 0.0 when prices has no entry.
            val native = listOf(
                Asset("BNB", bnbBal, prices["BNB"] ?: 0.0,
                    "https://cryptologos.cc/logos/bnb-bnb-logo.png", "NATIVE","BSC","",18),
                Asset("ETH", ethBal, prices["ETH"] ?: 0.0,
                    "https://cryptologos.cc/logos/ethereum-eth-logo.png", "NATIVE","ETH","",18),
                Asset("TRX", trxBal, prices["TRX"] ?: 0.0,
                    "https://cryptologos.cc/logos/tron-trx-logo.png", "NATIVE","TRON","",6)
            )


            // Tokens are processed in tokenList order; every non-TRON token costs one sequential
            // getTokenBalance call.
            val tokensAssets = tokenList.map { token ->

                val realChain = token.chain.uppercase()   // lấy từ API

                val balance = if (realChain == "TRON") {

                    // TRC20 balances come from one call per build, reused for every TRON token of
                    // that build. Entries are looked up by contract, and a missing contract reads
                    // as "0".
                    if (cachedWallet != wallet.tronAddress || trc20BalancesCache == null) {
                        trc20BalancesCache = repository.getTrc20Assets(wallet.tronAddress)
                        cachedWallet = wallet.tronAddress
                    }

                    trc20BalancesCache?.get(token.contract) ?: "0"

                } else {
                    repository.getTokenBalance(
                        token.contract,
                        wallet.address,
                        token.decimals,
                        token.chain
                    )
                }

                Asset(
                    symbol = token.symbol,
                    balance = balance.toDoubleOrNull() ?: 0.0,
                    usdPrice = prices[token.symbol] ?: prices[token.symbol.uppercase()] ?: token.fallbackPrice,
                    iconUrl = token.logo,
                    type = if (realChain == "TRON") "TRC20" else "ERC20",         // type kỹ thuật
                    chain = token.chain,    // chain thật (BSC, ETH, TRON)
                    contract = token.contract,
                    decimals = token.decimals
                )
            }

            // Natives come first, then tokens in list order.
            assets = native + tokensAssets

        } finally {
            isBuildingAssets = false
        }
    }

    fun sendBnb(activityId: String, to: String, amount: String) {
        viewModelScope.launch {

            txState = TxState.Idle
            txState = TxState.Loading

            val wallet = SessionManager.activeWallet
            val txHash = repository.sendBnb(wallet.privateKey, to, amount)

            // Any result without the "0x" prefix counts as a failure. Example: "ERROR:
            // insufficient funds" gives err "insufficient funds", which readableError turns into
            // the shown message.
            if (!txHash.startsWith("0x")) {
                val err = txHash.removePrefix("ERROR: ").trim()
                txState = TxState.Error(readableError(err))

                ActivityManager.updateStatus(activityId, ActivityStatus.FAILED)
                ActivityManager.updateError(activityId, err)
                return@launch
            }

            // ===== SUBMITTED =====
            ActivityManager.updateTxHash(activityId, txHash)
            // From here on, updates are keyed by the real hash that updateTxHash just stored.
            ActivityManager.updateStatus(txHash, ActivityStatus.PENDING)
            txState = TxState.Submitted(txHash)

            updateTxTimer()

            val web3 = Web3Provider.web3bsc
            var receipt: Optional<TransactionReceipt>
            var attempts = 0

            txState = TxState.Pending

            // Waits 3 s before every check. Thirty misses, about 90 s in all, end in a timeout
            // error and a FAILED status.
            while (true) {
                delay(3000)

                receipt = withContext(Dispatchers.IO) {
                    sendBnbReceipt(web3, txHash)
                }

                if (receipt.isPresent()) break

                attempts++
                if (attempts >= 30) {
                    txState = TxState.Error("Timeout: not confirmed")
                    ActivityManager.updateStatus(txHash, ActivityStatus.FAILED)
                    return@launch
                }
            }

            val rec = receipt.get()
            val status = rec.status

            // Ethereum receipts report success as "0x1"; any other status marks the send as
            // failed.
            if (status != "0x1") {
                txState = TxState.Error("Transaction failed on chain")
                ActivityManager.updateStatus(txHash, ActivityStatus.FAILED)
            } else {
                txState = TxState.Success(txHash)
                ActivityManager.updateStatus(txHash, ActivityStatus.CONFIRMED)
                // Success stays visible for 2 s before the reset; an error state stays until the
                // next send.
                delay(2000)
                txState = TxState.Idle
            }

            // Runs after success and after an on-chain failure, but refreshAll's guards may drop
            // it.
            refreshAll()
        }
    }

    /**
     * Unlike sendBnb, CONFIRMED is recorded only after the 2 s success display, and refreshAll
     * runs only on success.
     */
    fun sendEth(activityId: String, to: String, amount: String) {
        viewModelScope.launch {

            txState = TxState.Idle
            txState = TxState.Loading

            val wallet = SessionManager.activeWallet
            val txHash = repository.sendEth(wallet.privateKey, to, amount)

            if (!txHash.startsWith("0x")) {
                val err = txHash.removePrefix("ERROR: ").trim()
                txState = TxState.Error(readableError(err))

                ActivityManager.updateStatus(activityId, ActivityStatus.FAILED)
                ActivityManager.updateError(activityId, err)
                return@launch
            }

            ActivityManager.updateTxHash(activityId, txHash)
            ActivityManager.updateStatus(txHash, ActivityStatus.PENDING)

            txState = TxState.Submitted(txHash)

            // As in sendBnb, the receipt is polled every 3 s, up to 30 times. Success and
            // CONFIRMED follow only a receipt with status "0x1".
            val receipt = awaitReceipt(Web3Provider.web3eth, txHash)
            if (!receipt.isPresent() || receipt.get().status != "0x1") {
                txState = TxState.Error(if (receipt.isPresent()) "Transaction failed on chain" else "Timeout: not confirmed")
                ActivityManager.updateStatus(txHash, ActivityStatus.FAILED)
                return@launch
            }
            txState = TxState.Success(txHash)
            delay(2000)
            txState = TxState.Idle
            ActivityManager.updateStatus(txHash, ActivityStatus.CONFIRMED)
            refreshAll()
        }
    }

    /**
     * No receipt is awaited here. Confirmation is left to the watcher, and txState goes back to
     * Idle about 300 ms after submission, or 1.2 s after an error.
     */
    fun sendTrx(activityId: String, to: String, amount: String) {
        viewModelScope.launch {
            txState = TxState.Loading
            val wallet = SessionManager.activeWallet

            Log.d("TRX", "TRON ADDRESS = ${wallet.tronAddress}")

            val result = repository.sendTrx(wallet.tronPrivateKey, to, amount)
            // A result starting with "ERROR" is shown to the user as it is, without readableError.
            if (result.startsWith("ERROR")) {
                txState = TxState.Error(result)
                ActivityManager.updateStatus(activityId, ActivityStatus.FAILED)
                delay(1200)
                txState = TxState.Idle
                return@launch
            }
            ActivityManager.updateTxHash(activityId, result)
            txState = TxState.Submitted(result)
            startTrxWatcher(activityId, result)
            delay(300)
            refreshAll()
            txState = TxState.Idle
        }
    }

    /**
     * Calls the single-argument startTrxWatcher overload with only the hash, in a coroutine of its
     * own.
     */
    private fun startTrxWatcher(activityId: String, txHash: String) {
        viewModelScope.launch {
            startTrxWatcher(txHash)
        }
    }

    /**
     * Same flow as sendEth, except that txState stays Loading while the receipt is polled and the
     * error text is shown without readableError.
     */
    fun sendToken(activityId: String, asset: Asset, to: String, amount: String) {
        viewModelScope.launch {

            txState = TxState.Idle        // RESET ngay trước khi ký
            txState = TxState.Loading

            val wallet = SessionManager.activeWallet

            val txHash = repository.sendToken(
                wallet.privateKey,
                asset.contract,
                to,
                amount,
                asset.decimals,
                asset.chain
            )

            if (!txHash.startsWith("0x")) {
                val err = txHash.removePrefix("ERROR: ").trim()
                txState = TxState.Error(err)
                ActivityManager.updateStatus(activityId, ActivityStatus.FAILED)
                ActivityManager.updateError(activityId, err)
                return@launch
            }

            ActivityManager.updateTxHash(activityId, txHash)
            ActivityManager.updateStatus(txHash, ActivityStatus.PENDING)

            // As in sendEth, success waits for a receipt with status "0x1" from the token's chain.
            val receipt = awaitReceipt(if (asset.chain == "ETH") Web3Provider.web3eth else Web3Provider.web3bsc, txHash)
            if (!receipt.isPresent() || receipt.get().status != "0x1") {
                txState = TxState.Error(if (receipt.isPresent()) "Transaction failed on chain" else "Timeout: not confirmed")
                ActivityManager.updateStatus(txHash, ActivityStatus.FAILED)
                return@launch
            }
            txState = TxState.Success(txHash)

            delay(2000)
            txState = TxState.Idle
            ActivityManager.updateStatus(txHash, ActivityStatus.CONFIRMED)
            refreshAll()
        }
    }

    /** Polls the receipt every 3 s, up to 30 times, as sendBnb does; empty when none came. */
    private suspend fun awaitReceipt(web3: Web3j, txHash: String): Optional<TransactionReceipt> {
        repeat(30) {
            delay(3000)
            val receipt = withContext(Dispatchers.IO) { sendBnbReceipt(web3, txHash) }
            if (receipt.isPresent()) return receipt
        }
        return Optional.empty()
    }

    /**
     * The item is added through ActivityManager, not through activityList, with PENDING status
     * from the start. An asset whose type matches no branch keeps the item, but no send starts.
     */
    fun sendAsset(asset: Asset, to: String, amount: String) {

        val wallet = SessionManager.activeWallet

        // ===== TẠO ID NGAY =====
        val id = System.currentTimeMillis().toString()

        val item = ActivityItem(
            txHash = id,
            type = ActivityType.SEND,
            tokenSymbol = asset.symbol,
            tokenAddress = asset.contract,
            chain = asset.chain,
            amount = amount,
            fromAddress = when(asset.chain){
                "TRON" -> wallet.tronAddress
                else -> wallet.evmAddress
            },
            toAddress = to,
            status = ActivityStatus.PENDING,
            timestamp = System.currentTimeMillis()
        )

        ActivityManager.add(item)

        // activityId is the millisecond id assigned to txHash above.
        val activityId = item.txHash ?: return
        when (asset.type) {

            "NATIVE" -> {

                // Any native chain other than "ETH" or "TRON" is sent as BNB.
                when (asset.chain) {

                    "ETH" -> sendEth(activityId, to, amount)

                    "TRON" -> sendTrx(activityId, to, amount)

                    else -> sendBnb(activityId, to, amount)
                }

            }

            "BEP20", "ERC20" -> {

                sendToken(activityId, asset, to, amount)

            }

            "TRC20" -> {

                sendTrc20(activityId, asset.contract, to, amount, asset.decimals)

            }

        }
    }

    fun sendTrc20(
        activityId: String,
        contract: String,
        to: String,
        amount: String,
        decimals: Int
    ) {

        viewModelScope.launch {

            // Like sendTrx, errors are shown raw for 1.2 s, and the status after submission is
            // left to the watcher.
            txState = TxState.Loading

            val wallet = SessionManager.activeWallet

            val result = repository.sendTrc20(
                wallet.tronPrivateKey,
                contract,
                to,
                amount,
                decimals
            )

            if (result.startsWith("ERROR")) {
                txState = TxState.Error(result)

                ActivityManager.updateStatus(
                    activityId,
                    ActivityStatus.FAILED
                )

                delay(1200)
                txState = TxState.Idle
                return@launch
            }

            txState = TxState.Submitted(activityId)

            // Keyed by activityId, because this path never calls updateTxHash.
            ActivityManager.updateStatus(
                activityId,
                ActivityStatus.PENDING
            )

            startTrc20Watcher(activityId, result)

            delay(300)

            refreshAll()

            txState = TxState.Idle
        }
    }

    /**
     * Delegates to startTrc20WatcherBody with both the activity id and the transaction id.
     */
    private fun startTrc20Watcher(activityId: String, txId: String) {
        viewModelScope.launch {
            startTrc20WatcherBody(activityId, txId)
        }
    }
}
