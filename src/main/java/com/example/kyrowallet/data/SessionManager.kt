package com.example.kyrowallet.data

/**
 * The session in memory: the active seed phrase, wallet id and account index, the wallet derived
 * from them, and whether the session is locked. Nothing here is persisted.
 */
object SessionManager {

    private var initialized = false
    private var locked = false
    private var lastActivity = 0L
    private var onWalletChanged: () -> Unit = {}
    private var onAccountChanged: () -> Unit = {}
    private var derived: Pair<String, WalletManager.WalletResult>? = null

    @set:JvmName("assignMnemonic")
    var mnemonic: String = ""

    @get:JvmName("activeAccountIndexValue")
    var activeAccountIndex: Int = 0
        private set

    @set:JvmName("assignActiveAccount")
    var activeAccount: Int
        get() = activeAccountIndex
        set(value) = setActiveAccount(value)

    @get:JvmName("activeWalletIdValue")
    @set:JvmName("assignActiveWalletId")
    var activeWalletId: String = ""

    /**
     * The wallet at the active account of the active seed phrase; empty fields without one.
     */
    @get:JvmName("activeWalletValue")
    val activeWallet: WalletManager.WalletResult
        get() {
            if (mnemonic.isBlank()) return WalletManager.WalletResult("", "", "", "")
            val key = "$activeAccountIndex:$mnemonic"
            derived?.let { if (it.first == key) return it.second }
            return WalletManager.getWalletFromIndex(mnemonic, activeAccountIndex)
                .also { derived = key to it }
        }

    fun getActiveWallet(): WalletManager.WalletResult = activeWallet

    fun getActiveWalletId(): String = activeWalletId

    fun getActiveAccountIndex(): Int = activeAccountIndex

    fun setMnemonic(value: String) {
        mnemonic = value
    }

    fun setActiveWallet(id: String) {
        activeWalletId = id
        onWalletChanged()
    }

    fun setActiveAccount(index: Int) {
        activeAccountIndex = index
        onAccountChanged()
    }

    fun setOnWalletChanged(callback: () -> Unit) {
        onWalletChanged = callback
    }

    fun setOnAccountChanged(callback: () -> Unit) {
        onAccountChanged = callback
    }

    fun isInitialized(): Boolean = initialized

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun lock() {
        locked = true
    }

    fun unlock() {
        locked = false
        updateActivity()
    }

    fun isLocked(): Boolean = locked

    fun updateActivity() {
        lastActivity = System.currentTimeMillis()
    }
}
