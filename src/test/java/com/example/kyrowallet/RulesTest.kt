/*
 * Checks app rules directly through their objects, with no screen involved. It covers addresses
 * derived from SEED by index, the receive address chosen by token standard, token lookup by
 * symbol, replacement by id in WalletStorage, and ActivityManager following an item from its id to
 * its hash. The last test sends an unparseable amount and expects a result that starts with ERROR.
 */
package com.example.kyrowallet

import androidx.test.core.app.ApplicationProvider
import com.example.kyrowallet.activity.ActivityItem
import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus
import com.example.kyrowallet.activity.ActivityType
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.data.repository.TokenRepository
import com.example.kyrowallet.data.resolver.AddressResolver
import com.example.kyrowallet.model.TokenJson
import com.example.kyrowallet.storage.ActivityStorage
import com.example.kyrowallet.storage.WalletStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import com.example.kyrowallet.data.repository.BlockchainRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, each through the app's own code. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun derivationFollowsBip44ForEvmAndTron() {
        val wallet = WalletManager.getWalletFromIndex(SEED, 0)
        assertEquals(EVM0, wallet.address)
        assertEquals(TRON0, wallet.tronAddress)
        // Index 1 gives a different EVM address, the one SendTest sends to as evm1.
        assertEquals("0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0", WalletManager.getWalletFromIndex(SEED, 1).evmAddress)
    }

    @Test
    fun receiveAddressFollowsTheTokensChain() {
        val wallet = WalletManager.getWalletFromIndex(SEED, 0)
        assertEquals(TRON0, AddressResolver.getAddress("TRC20", wallet))
        assertEquals(EVM0, AddressResolver.getAddress("BEP20", wallet))
        // Of the three standards tried, only TRC20 gives the TRON address; an unknown one falls
        // back to the EVM address, as BEP20 does.
        assertEquals(EVM0, AddressResolver.getAddress("SOMETHING", wallet))
    }

    @Test
    fun tokenLookupPrefersNativeCoinsThenTheFirstMatch() {
        TokenRepository.setTokens(listOf(
            TokenJson("Tether USD", "USDT", "0x55", 18, "", "BSC"),
            TokenJson("Fake Ether", "ETH", "0x99", 18, "", "BSC")
        ))
        // eth finds Ethereum even though the list holds an ETH token. So the lookup ignores case
        // and prefers the native coin over a listed token.
        assertEquals("Ethereum", TokenRepository.getName("eth"))
        // usd finds USDT, the first listed token that matches, although the text is not a full
        // symbol.
        assertEquals("USDT", TokenRepository.getToken("usd")?.symbol)
        assertEquals("DOGE", TokenRepository.getName("DOGE"))
    }

    @Test
    fun walletStorageReplacesByIdAndDeletes() {
        WalletStorage.addWallet(context, StoredWallet("a", "Wallet 1", SEED))
        WalletStorage.addWallet(context, StoredWallet("b", "Wallet 2", SEED))
        // Reusing id a replaces the first entry where it stands, so the order stays a, b and only
        // that entry's name becomes Main.
        WalletStorage.addWallet(context, StoredWallet("a", "Main", SEED))
        assertEquals(listOf("Main", "Wallet 2"), WalletStorage.load(context).map { it.name })
        WalletStorage.deleteWallet(context, "a")
        assertEquals(listOf("b"), WalletStorage.load(context).map { it.id })
    }

    @Test
    fun activityFollowsItsHashFromSubmitToConfirmAndIsKept() {
        ActivityManager.init(context)
        ActivityManager.add(ActivityItem("123", ActivityType.SEND, tokenSymbol = "BNB", chain = "BSC", amount = "1",
            fromAddress = EVM0, toAddress = EVM0, status = ActivityStatus.PENDING))
        ActivityManager.updateTxHash("123", "0xabc")
        ActivityManager.updateStatus("123", ActivityStatus.FAILED)
        // The last update is addressed by hash. single() requires exactly one stored item, and
        // that item must hold the hash and CONFIRMED.
        ActivityManager.updateStatus("0xabc", ActivityStatus.CONFIRMED)
        val saved = ActivityStorage.load(context).single()
        assertEquals("0xabc" to ActivityStatus.CONFIRMED, saved.txHash to saved.status)
    }

    @Test
    fun aTokenAmountThatDoesNotParseIsRefusedBeforeSigning() = runBlocking {
        freshStart()
        val result = BlockchainRepository().sendToken(WalletManager.getWalletFromIndex(SEED, 0).privateKey,
            "0x55d398326f99059fF775485246999027B3197955", EVM0, "1,5", 18, "BSC")
        assertTrue(result, result.startsWith("ERROR"))
    }
}
