/*
 * Robolectric UI tests of the wallet jobs: creating a wallet behind a PIN, refusing a bad import,
 * switching account, and the menu's info, recovery and settings pages. Each test starts from the
 * state freshStartAround sets up, then checks both the screen and the stores behind it:
 * SecureStorage for seed and PIN, WalletStorage for the saved wallet list and SessionManager for
 * the session.
 */
package com.example.kyrowallet

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.storage.WalletStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class WalletJobsTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    /**
     * A getter, so each use takes the rule's current activity.
     */
    private val context get() = compose.activity

    @Test
    fun createWalletAsksForPinAndShowsTheNewAddress() {
        compose.waitForText("Create a new wallet")
        compose.onNodeWithText("Create a new wallet").performClick()
        compose.waitForText("New Wallet")
        // Text plus a click action narrows the match to the clickable node, since onNode fails
        // when more than one node matches; it must stay disabled until a PIN is typed.
        compose.onNode(hasText("Create Wallet") and hasClickAction()).assertIsNotEnabled()
        // The PIN field is found as the one node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNode(hasText("Create Wallet") and hasClickAction()).performClick()

        // The new seed is read back from storage: it must be 12 space-separated words, and its
        // index-0 address must reach the screen.
        val seed = SecureStorage.getSeed(context)!!
        assertEquals(12, seed.split(" ").size)
        val address = WalletManager.getWalletFromIndex(seed, 0).address
        compose.waitForText(address)
        assertTrue(SecureStorage.checkPin(context, "2468"))
        // Exactly one stored wallet, named "Wallet 1", whose id is that same address.
        assertEquals(listOf("Wallet 1" to address), WalletStorage.load(context).map { it.name to it.id })
        assertTrue("the activity's view model gets its context", SessionManager.isInitialized())
        // The view model comes from the activity's ViewModelProvider; the wait allows its
        // appContext to be set after the address is already on screen.
        compose.waitUntil(5_000) { androidx.lifecycle.ViewModelProvider(compose.activity)[WalletViewModel::class.java].appContext != null }
    }

    @Test
    fun importRefusesAPhraseThatIsNotAMnemonic() {
        compose.waitForText("I already have a wallet")
        compose.onNodeWithText("I already have a wallet").performClick()
        // Four words are not a valid mnemonic, so import must show the error and store no wallet.
        compose.onNodeWithText("Seed Phrase").performTextInput("abandon abandon abandon wallet")
        compose.onNodeWithText("Import Wallet").performClick()
        compose.waitForText("Invalid seed phrase")
        assertTrue(WalletStorage.load(context).isEmpty())
    }

    @Test
    fun switchingToAccountOneShowsItsAddress() {
        compose.importReadmeWallet()
        compose.onNodeWithText("Wallet 1 ▼").performClick()
        compose.waitForText("Accounts: 5")
        compose.onNodeWithText("Accounts: 5").performClick()
        compose.waitForText("Account 1")
        compose.onNodeWithText("Account 1").performClick()
        // The expected EVM address of account 1 for the README seed; the session's account index
        // must follow it.
        compose.waitForText("0x6Fac4D18c912343BF86fa7049364Dd4E424Ab9C0")
        compose.onNodeWithText("Account 1").assertExists()
        assertEquals(1, SessionManager.activeAccountIndex)
    }

    @Test
    fun walletInfoRevealsSeedAndKeyAndRecoverySeedOpensIt() {
        compose.importReadmeWallet()
        compose.openMenu("Wallet info")
        compose.onNodeWithText("Show Seed Phrase").performClick()
        compose.waitForText(SEED)
        compose.onNodeWithText("Show Private Key").performClick()
        // The key shown must be account 0's private key derived from the same seed.
        compose.waitForText(WalletManager.getWalletFromIndex(SEED, 0).privateKey)
        compose.onNodeWithText("Back").performClick()

        compose.waitForText(EVM0)
        compose.openMenu("Recovery seed")
        compose.waitForText("Secret Recovery")
    }

    @Test
    fun settingsShowsItsTextAndBackReturnsHome() {
        compose.importReadmeWallet()
        compose.openMenu("Settings")
        compose.waitForText("Navigation Flow")
        compose.onNodeWithText("Back").performClick()
        compose.waitForText(EVM0)
    }
}
