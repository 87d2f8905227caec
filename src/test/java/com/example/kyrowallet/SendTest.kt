/*
 * Sends coins and tokens through the full UI and checks three things for each chain: what the user
 * sees, the status ActivityManager records and the balance the StandIns node holds afterwards.
 * send imports the wallet and fills the form on the first visit, and backHome with sendNext makes
 * a second send from home in the same test. The wait helpers step the main looper's clock while
 * polling ActivityManager, where lastActivityStatus reads the first listed item. Further tests
 * cover the form's enabling rules, the gas warning, a fee that cannot be estimated, and the QR
 * scanner.
 */
package com.example.kyrowallet

import android.Manifest
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus
import java.math.BigDecimal
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.google.mlkit.common.internal.MlKitInitProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class SendTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    private val evm1 = "0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0"
    private val tron1 = "TSeJkUh4Qv67VNFwY8LaAxERygNdy6NQZK"
    private val sendButton = hasText("Send") and hasClickAction()
    private val usdt = "0x55d398326f99059fF775485246999027B3197955"

    /**
     * Turns a decimal amount into integer base units: units("0.3", 18) moves the point 18 places,
     * giving 3 followed by 17 zeros.
     */
    private fun units(amount: String, decimals: Int) = BigDecimal(amount).movePointRight(decimals).toBigInteger()

    /** Home → token → Financial → Send, then fills the form once the balance is known. */
    private fun send(symbol: String, to: String, amount: String) {
        compose.importReadmeWallet()
        compose.openFinance(symbol, "Send")
        compose.waitForText("Balance:", substring = true)
        // The first Balance text can still read 0.000000. The form is filled only once no such
        // text remains, so the send uses the loaded balance.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Balance: 0.000000", substring = true)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Receiver Address").performTextInput(to)
        compose.onNodeWithText("Amount $symbol").performTextInput(amount)
        compose.onNode(sendButton).performClick()
    }

    /** Send → Financial → token detail → home. */
    private fun backHome() = repeat(3) { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** From home, a further send of [symbol] once its balance shows. */
    private fun sendNext(symbol: String, balance: String, amount: String, to: String = evm1) {
        compose.openFinance(symbol, "Send")
        compose.waitForText("Balance: $balance $symbol")
        compose.onNodeWithText("Receiver Address").performTextInput(to)
        compose.onNodeWithText("Amount $symbol").performTextInput(amount)
        compose.onNode(sendButton).performClick()
    }

    /**
     * Polls until exactly two items carry status, one per send in the test, advancing the looper's
     * clock one second per poll.
     */
    private fun waitForTwo(status: ActivityStatus) = compose.waitUntil(60_000) {
        advanceMainLooper(1)
        ActivityManager.getAll().count { it.status == status } == 2
    }

    private fun lastActivityStatus() = ActivityManager.getAll().first().status

    private fun waitForStatus(status: ActivityStatus, seconds: Long) = compose.waitUntil(60_000) {
        // Each poll moves the main looper on by the given number of seconds, so watchers that wait
        // between checks reach their next check quickly; the TRON tests pass 11.
        advanceMainLooper(seconds)
        lastActivityStatus() == status
    }

    @Test
    fun sendBnbIsConfirmedFromItsReceiptAndListedInHistory() {
        send("BNB", evm1, "0.1")
        compose.waitAdvancing("✅ Confirmed")
        waitForStatus(ActivityStatus.CONFIRMED, 1)
        // evm1 ends with 0.3 BNB after receiving 0.1, so it held 0.2 before; the over-balance test
        // also finds 0.2.
        assertEquals(units("0.3", 18), StandIns.chains.getValue("BSC").balance(evm1))

        val hash = ActivityManager.getAll().first().txHash!!
        compose.onNodeWithText("📜 History").performClick()
        compose.waitForText("SEND BNB")
        compose.onNodeWithText("CONFIRMED").assertExists()
        // History shortens the hash to its first ten characters. Tapping that line copies the full
        // hash to the clipboard and shows a toast.
        compose.onNodeWithText("Hash: ${hash.take(10)}...").performClick()
        assertEquals(hash, compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("Hash copiato", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("SEND BNB").performClick()
        // Tapping the entry opens the explorer page for the hash through an intent, which is read
        // back as the next started activity's data.
        assertEquals("https://bscscan.com/tx/$hash", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun sendBnbAboveTheBalanceFailsWithTheNodesReason() {
        send("BNB", evm1, "100")
        compose.waitForText("❌ Failed")
        // The node's reason is shown alongside the failed state, and evm1 keeps its 0.2 BNB.
        compose.waitForText("Insufficient balance for amount plus gas")
        assertEquals(ActivityStatus.FAILED, lastActivityStatus())
        assertEquals(units("0.2", 18), StandIns.chains.getValue("BSC").balance(evm1))
    }

    @Test
    fun sendsThatFailOnChainAreMarkedFailed() {
        // BNB sent to a token contract, and more USDT than the account holds: both are mined and
        // revert.
        send("BNB", usdt, "0.1")
        waitForStatus(ActivityStatus.FAILED, 1)
        compose.waitForText("Transaction failed on chain")
        backHome()
        sendNext("USDT", "150.000000", "1000")
        waitForTwo(ActivityStatus.FAILED)
        compose.waitForText("Transaction failed on chain")
        // The sender's USDT stays at 150, the balance shown before the reverted transfer of 1000.
        assertEquals(units("150", 18), StandIns.chains.getValue("BSC").balance(EVM0, usdt))
    }

    @Test
    fun sendEthGoesToTheEthereumNode() {
        send("ETH", evm1, "0.25")
        waitForStatus(ActivityStatus.CONFIRMED, 1)
        // evm1 ends with exactly the 0.25 sent, so it held no ETH before.
        assertEquals(units("0.25", 18), StandIns.chains.getValue("ETH").balance(evm1))
    }

    @Test
    fun sendTrxIsConfirmedByTheWatcher() {
        // The node finds the transaction 5 s after it is sent: on the watcher's clock (11 s a poll
        // here) that is well past 20 checks, 200 s.
        StandIns.tron.blockTimeMs = 5000
        send("TRX", tron1, "5")
        compose.waitForText("📤 Submitted")
        waitForStatus(ActivityStatus.CONFIRMED, 11)
        // tron1 ends with 25 TRX in 6-decimal units, so it held 20 before this send of 5.
        assertEquals(units("25", 6), StandIns.tron.balance(tron1))
    }

    @Test
    fun sendBep20AndErc20TokensMoveTokenBalances() {
        send("USDT", evm1, "10")
        waitForStatus(ActivityStatus.CONFIRMED, 1)
        assertEquals(units("10", 18), StandIns.chains.getValue("BSC").balance(evm1, usdt))

        backHome()
        sendNext("USDC", "300.000000", "5")
        waitForTwo(ActivityStatus.CONFIRMED)
        // USDC on Ethereum uses 6 decimals, unlike the 18 of BSC USDT; the screen still showed its
        // balance with six places, as 300.000000.
        assertEquals(units("5", 6), StandIns.chains.getValue("ETH").balance(evm1, "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48"))
    }

    @Test
    fun sendTrc20TokenUsesTheTronAccount() {
        // As for TRX, the node finds each transaction only when the watcher's clock is past 200 s.
        StandIns.tron.blockTimeMs = 5000
        send("WIN", tron1, "100")
        compose.waitForText("📤 Submitted")
        waitForStatus(ActivityStatus.CONFIRMED, 11)
        assertEquals(units("100", 6), StandIns.tron.balance(tron1, "TLa2f6VPqDgRE67v1736s7bJ8Ray5wYjU7"))
        // TRON0 drops from 25,000 to 24,900 WIN, the figure home must show on return.
        assertEquals(units("24900", 6), StandIns.tron.balance(TRON0, "TLa2f6VPqDgRE67v1736s7bJ8Ray5wYjU7"))
        // Home again after refreshAll's 800 ms throttle, as a user comes back, shows the new balance.
        Thread.sleep(1000)
        backHome()
        compose.waitAdvancing("24,900.00")

        // More than the account holds: the node keeps the transfer, with the result REVERT.
        sendNext("WIN", "24900.000000", "30000", tron1)
        compose.waitForText("📤 Submitted")
        waitForStatus(ActivityStatus.FAILED, 11)
        assertEquals(units("24900", 6), StandIns.tron.balance(TRON0, "TLa2f6VPqDgRE67v1736s7bJ8Ray5wYjU7"))
    }

    @Test
    fun formRulesKeepSendDisabledAndMaxLeavesTheFee() {
        compose.importReadmeWallet()
        compose.openFinance("BNB", "Send")
        compose.waitForText("Estimated Gas: 0.000063 BSC")
        compose.waitForText("Balance: 2.500000 BNB")
        compose.onNodeWithText("Receiver Address").performTextInput("0x1234")
        compose.onNodeWithText("❌ Invalid wallet address").assertExists()
        compose.onNodeWithText("Amount BNB").performTextInput("1")
        // Send stays disabled while the address is invalid, even with an amount entered.
        compose.onNode(sendButton).assertIsNotEnabled()

        compose.onNodeWithText("Receiver Address").performTextReplacement(evm1)
        compose.onNodeWithText("❌ Invalid wallet address").assertDoesNotExist()
        compose.onNode(sendButton).assertIsEnabled()
        compose.onNodeWithText("Amount BNB").performTextReplacement("0")
        // An amount of zero disables Send again, even with a valid address.
        compose.onNode(sendButton).assertIsNotEnabled()

        val locale = java.util.Locale.getDefault()
        try {
            // MAX runs under a German default locale, whose decimal mark is a comma; the field
            // must still show 2.499937 with a dot.
            java.util.Locale.setDefault(java.util.Locale.GERMANY)
            compose.onNodeWithText("MAX").performClick()
        } finally {
            // The default locale is restored even if the click throws, because it is process-wide
            // and later tests may run under it.
            java.util.Locale.setDefault(locale)
        }
        // MAX leaves room for the fee: the 2.500000 balance minus the 0.000063 estimate gives
        // 2.499937.
        compose.onNodeWithText("2.499937").assertExists()
        compose.onNode(sendButton).assertIsEnabled()
    }

    @Test
    fun aBalanceNotAboveTheFeeShowsTheGasWarning() {
        compose.importReadmeWallet()
        compose.onNodeWithText("Wallet 1 ▼").performClick()
        // Accounts: 5 opens the account list; Account 1 is the account whose EVM address is evm1,
        // as the wait below confirms.
        compose.onNodeWithText("Accounts: 5").performClick()
        compose.waitForText("Account 1")
        compose.onNodeWithText("Account 1").performClick()
        compose.waitForText(evm1)
        compose.openFinance("ETH", "Send")
        compose.waitForText("Estimated Gas: 0.000420 ETH")
        // This account's ETH does not exceed the 0.000420 fee estimate, so the warning shows as
        // soon as the form opens.
        compose.onNodeWithText("❌ Insufficient balance for gas fee").assertExists()
    }

    @Test
    fun aFeeThatCannotBeEstimatedKeepsSendDisabled() {
        compose.importReadmeWallet()
        compose.openFinance("BNB", "Send")
        compose.waitForText("Balance: 2.500000 BNB")
        // The BSC node is down when the form opens again and asks for the gas price.
        StandIns.chains.getValue("BSC").down = true
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Send")
        compose.onNodeWithText("Send").performClick()
        compose.waitForText("Estimated Gas: unavailable BSC")
        // The balance still shows while the fee reads unavailable, and without a fee Send stays
        // disabled even with a valid address and amount.
        compose.onNodeWithText("Balance: 2.500000 BNB").assertExists()
        compose.onNodeWithText("Receiver Address").performTextInput(evm1)
        compose.onNodeWithText("Amount BNB").performTextInput("1")
        compose.onNode(sendButton).assertIsNotEnabled()
    }

    @Test
    fun qrButtonAsksForTheCameraAndOpensTheScanner() {
        compose.importReadmeWallet()
        compose.openFinance("BNB", "Send")
        // On a device the OS starts ML Kit's provider at launch; Robolectric starts none.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        compose.onNodeWithText("📷").performClick()
        // The first tap, made without the grant, asks for the camera permission, which Robolectric
        // records as the last request.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)

        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("📷").performClick()
        compose.waitForText("Close")
        // The overlay covers the screen: its Close button sits at the top, not below the form.
        assertTrue(compose.onNodeWithText("Close").getUnclippedBoundsInRoot().top < 100.dp)
        compose.onNodeWithText("Close").performClick()
        compose.waitUntil { compose.onAllNodes(hasText("Close")).fetchSemanticsNodes().isEmpty() }
    }
}
