/*
 * Walks one wallet through the switcher's manage flow: renames it and checks the new name in the
 * home header, then deletes it. After the delete, storage must hold no wallet and the session's
 * active id and mnemonic must both be empty strings.
 */
package com.example.kyrowallet

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.storage.WalletStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** On the default screen size: with a dialog open on a very tall one, the looper never idles. */
@RunWith(RobolectricTestRunner::class)
class ManageWalletTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    private val context get() = compose.activity

    @Test
    fun manageRenamesThenDeletesTheWallet() {
        compose.importReadmeWallet()
        compose.openMenu("Switch wallet")
        compose.waitForText("Wallet 1")
        compose.onNodeWithText("Wallet 1").performClick()
        compose.waitForText("Rename")
        compose.onNodeWithText("Rename").performClick()
        // The field is matched by its edit action and its current text together, so only the name
        // field that still reads Wallet 1 is replaced.
        compose.onNode(hasSetTextAction() and hasText("Wallet 1")).performTextReplacement("Savings")
        compose.onNodeWithText("Save").performClick()
        compose.waitForText("Savings")
        // Back leaves the wallet list for home, whose header shows the active wallet's name
        // followed by ▼.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Savings ▼")

        compose.openMenu("Switch wallet")
        compose.waitForText("Savings")
        compose.onNodeWithText("Savings").performClick()
        compose.waitForText("Delete Wallet")
        compose.onNodeWithText("Delete Wallet").performClick()
        // Once the list title is back, the renamed entry must be gone from it.
        compose.waitForText("Wallets")
        compose.onNodeWithText("Savings").assertDoesNotExist()
        assertTrue(WalletStorage.load(context).isEmpty())
        assertEquals("", SessionManager.activeWalletId)
        assertEquals("", SessionManager.mnemonic)
    }
}
