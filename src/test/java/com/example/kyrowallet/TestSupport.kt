package com.example.kyrowallet

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextInput
import com.example.kyrowallet.data.SessionManager
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import stubs.StandIns

/** The seed phrase the README gives for trying the app, and its account 0 addresses. */
const val SEED = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about"
const val EVM0 = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
const val TRON0 = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"

/** Runs freshStart() before the activity of [compose] launches (a test's @Before runs after). */
fun freshStartAround(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() = freshStart()
}).around(compose)

/** Stand-ins running with their initial ledger, and no session left over from another test. */
fun freshStart() {
    StandIns.start()
    StandIns.reset()
    SessionManager.setMnemonic("")
    SessionManager.activeWalletId = ""
    SessionManager.activeAccount = 0
    SessionManager.setInitialized(false)
    SessionManager.unlock()
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 30_000) = try {
    waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    throw AssertionError("no \"$text\" on screen:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

/** Welcome → import → the README's seed phrase → home. */
fun ComposeTestRule.importReadmeWallet(seed: String = SEED) {
    waitForText("I already have a wallet")
    onNodeWithText("I already have a wallet").performClick()
    onNodeWithText("Seed Phrase").performTextInput(seed)
    onNodeWithText("Import Wallet").performClick()
    waitForText(com.example.kyrowallet.data.WalletManager.getWalletFromIndex(seed.trim(), 0).address)
}

/** Opens an entry of the home screen's ☰ menu. */
fun ComposeTestRule.openMenu(entry: String) {
    onNodeWithText("☰").performClick()
    waitForText(entry)
    onNodeWithText(entry).performClick()
}

/** Runs what the main looper has due within the next [seconds] (the view model's delays). */
fun advanceMainLooper(seconds: Long) =
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

/** Home → the token's row → token detail → Financial, then [action] (Send, Recv or Swap). */
fun ComposeTestRule.openFinance(symbol: String, action: String) {
    waitForText(symbol)
    onNodeWithText(symbol).performClick()
    waitForText("Financial")
    onNodeWithText("Financial").performClick()
    waitForText(action)
    onNodeWithText(action).performClick()
}

/** Waits for [text] while moving the main looper's clock on by [seconds] at a time. */
fun ComposeTestRule.waitAdvancing(text: String, seconds: Long = 1) {
    waitUntil(60_000) {
        advanceMainLooper(seconds)
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }
}
