/*
 * Imports the wallet through the app's own screens, then checks on a 2000 dp tall window that home
 * lists each per-token figure and the grand total.
 */
package com.example.kyrowallet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    @Test
    fun importedWalletShowsStandInBalancesAndTotal() {
        compose.importReadmeWallet()
        // Waiting for this figure first means balances have loaded before any of the other values
        // is looked up.
        compose.waitForText("25,000.00")
        // TRX at its market price (0.25), and stETH priced although its symbol is not upper case.
        listOf("2.50", "1.20", "500.00", "150.00", "40.00", "300.00", "2.00", "$1,500.00", "$96.00", "$125.00", "$5,980.00").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.onNodeWithText("$11,751.00").assertExists()
    }
}
