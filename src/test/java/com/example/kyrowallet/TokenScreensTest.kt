package com.example.kyrowallet

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class TokenScreensTest {

    /**
     * Not a rule by itself: freshStartAround wraps it so that the reset runs before the activity
     * launches.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    /**
     * Text of the clip's first item; with no clip the safe calls give null and toString turns it
     * into the string "null", so an assertion fails on a mismatch rather than a crash.
     */
    private fun clipboard() =
        compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()

    private fun openedUrl(): String {
        // Takes the next queued intent off Robolectric's list, so each call sees a later launch;
        // if nothing was started this is null and the next line throws.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun tappingTheAddressCopiesIt() {
        compose.importReadmeWallet()
        compose.onNodeWithText(EVM0).performClick()
        assertEquals(EVM0, clipboard())
        assertEquals("Address copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tokenRowOpensDetailWithLinksAndFinanceActions() {
        compose.importReadmeWallet()
        compose.waitForText("USDT")
        compose.onNodeWithText("USDT").performClick()
        compose.waitForText("Tether USD")
        compose.onNodeWithText("Tether USD as a BEP-20 token on BNB Smart Chain.").assertExists()
        compose.onNodeWithText("0x55d398326f99059fF775485246999027B3197955").assertExists()
        compose.onNodeWithText("Website").performClick()
        assertEquals("https://tether.to", openedUrl())
        compose.onNodeWithText("Buy").assertIsNotEnabled()

        compose.onNodeWithText("Financial").performClick()
        compose.waitForText("Recv")
        compose.onNodeWithText("Send").assertExists()
        compose.onNodeWithText("Swap").assertExists()
        // Two Backs: the first leaves the Financial actions for Token Info, the second returns
        // home, shown by account 0's address.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Token Info")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText(EVM0)
    }

    @Test
    fun receiveShowsTheChainsAddressWithQrCopyAndExplorer() {
        compose.importReadmeWallet()
        compose.openFinance("TRX", "Recv")
        compose.waitForText(TRON0)
        compose.onNodeWithText("Network: TRON").assertExists()
        compose.onNode(hasContentDescription("QR Code")).assertExists()
        compose.onNodeWithText("Copy Address").performClick()
        assertEquals(TRON0, clipboard())
        compose.onNodeWithText("View Explorer").performClick()
        assertEquals("https://tronscan.org/#/address/$TRON0", openedUrl())
    }

    @Test
    fun receiveForABscTokenShowsTheEvmAddress() {
        compose.importReadmeWallet()
        // CAKE is a BSC token, so Recv shows the EVM address rather than the TRON one and links to
        // BscScan.
        compose.openFinance("CAKE", "Recv")
        compose.waitForText(EVM0)
        compose.onNodeWithText("Network: BSC").assertExists()
        compose.onNodeWithText("View Explorer").performClick()
        assertEquals("https://bscscan.com/address/$EVM0", openedUrl())
    }
}
