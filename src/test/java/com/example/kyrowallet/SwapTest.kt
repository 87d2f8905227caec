/*
 * Drives the swap screen, opened from BNB with USDT preset as the target, and compares the quotes
 * shown against the balances the BSC node holds after each swap. setUp imports the wallet and
 * opens the screen before every test. quote types an amount and reads the number after You receive
 * ≈, and tokens reads a balance scaled down by 18 decimals. The tests cover choosing and flipping
 * assets, answers that arrive out of order, a price drop before the swap runs, swaps that start
 * from a token, and a pair with no pool.
 */
package com.example.kyrowallet

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.ui.swap.PancakeConfig
import java.math.BigDecimal
import java.math.BigInteger
import org.web3j.abi.FunctionEncoder
import org.web3j.abi.datatypes.Address
import org.web3j.abi.datatypes.DynamicArray
import org.web3j.abi.datatypes.Function
import org.web3j.abi.datatypes.generated.Uint256
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIns

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SwapTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    private val usdt = "0x55d398326f99059fF775485246999027B3197955"
    private val cake = "0x0E09FaBB73Bd3Ade0a17ECC321fD13a19e81cE82"
    /**
     * A getter, because StandIns.reset() can replace the node; held below keeps the old one.
     */
    private val bsc get() = StandIns.chains.getValue("BSC")

    @Before
    fun setUp() {
        compose.importReadmeWallet()
        compose.openFinance("BNB", "Swap")
        compose.waitForText("To: USDT")
    }

    /**
     * A null contract reads the native BNB balance, as bnbBefore uses it.
     */
    private fun tokens(account: String, contract: String?) = BigDecimal(bsc.balance(account, contract)).movePointLeft(18)

    private fun choose(button: String, symbol: String) {
        compose.onNodeWithText(button).performClick()
        compose.waitForText("Select token")
        // Selector rows carry the symbol followed by two spaces, so the From and To buttons, which
        // show a colon before the symbol, are not matched.
        compose.onNode(hasText("$symbol  ", substring = true)).performClick()
        // The button's label up to the colon, followed by the new symbol: To: USDT becomes To:
        // CAKE.
        compose.waitForText(button.substringBefore(':') + ": $symbol")
    }

    /** Types the amount and returns the quote the screen shows. */
    private fun quote(amount: String): BigDecimal {
        compose.onNodeWithText("Amount").performTextInput(amount)
        compose.waitForText("You receive ≈ ", substring = true)
        return shownQuote()
    }

    private fun shownQuote(): BigDecimal {
        val text = compose.onNode(hasText("You receive ≈ ", substring = true)).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        return BigDecimal(text.removePrefix("You receive ≈ ").substringBefore(' '))
    }

    private fun swapAndWaitForHash() {
        compose.onNode(hasText("Swap") and hasClickAction()).performClick()
        // Text starting with 0x, the hash, marks the swap as sent, and no ERROR text may appear
        // with it.
        compose.waitForText("0x", substring = true)
        assertTrue(compose.onAllNodes(hasText("ERROR", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun selectorAndFlipChooseTheTwoAssets() {
        choose("To: USDT", "CAKE")
        compose.onNodeWithText("From: BNB").performClick()
        compose.waitForText("Select token")
        compose.onNodeWithText("Close").performClick()
        compose.waitUntil { compose.onAllNodes(hasText("Select token")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Swap tokens").performClick()
        compose.waitForText("From: CAKE")
        compose.onNodeWithText("To: BNB").assertExists()
    }

    @Test
    fun bnbToTokenMovesTheQuotedAmount() {
        val quoted = quote("1")
        assertTrue(quoted.scale() <= 6)
        swapAndWaitForHash()
        // Account 0 starts with 150 USDT, so the gain is the balance minus 150. It must be at
        // least the quote and exceed it by less than 0.000001.
        val received = tokens(EVM0, usdt) - BigDecimal(150)
        assertTrue("received $received, quoted $quoted", received >= quoted && received - quoted < BigDecimal("0.000001"))
    }

    @Test
    fun aLateAnswerForAnEarlierAmountIsNotShown() {
        // No balance refresh in flight, so the only BSC request from here on is the quote's.
        val refreshing = WalletViewModel::class.java.getDeclaredField("isRefreshing").apply { isAccessible = true }
        val viewModel = ViewModelProvider(compose.activity)[WalletViewModel::class.java]
        compose.waitUntil(30_000) { !refreshing.getBoolean(viewModel) }
        val held = bsc
        val forTen = synchronized(held) {
            // The answer for "1" waits on the held node while a fresh node answers for "10".
            compose.onNodeWithText("Amount").performTextInput("1")
            // Waits until the request thread is stuck on the held node's lock, so the answer for 1
            // is still pending when more is typed.
            compose.waitUntil(30_000) { Thread.getAllStackTraces().keys.any { it.name == "stand-in-https" && it.state == Thread.State.BLOCKED } }
            StandIns.reset()
            // Typing 0 after 1 appends to the field, which then reads 10, so forTen is the quote
            // for ten.
            quote("0")
        }
        // Once no thread is inside fetchSwapQuoteOnChain, the late answer for 1 has returned, yet
        // the screen must still show the quote for 10.
        compose.waitUntil(30_000) { Thread.getAllStackTraces().values.none { s -> s.any { it.methodName == "fetchSwapQuoteOnChain" } } }
        compose.waitForIdle()
        assertEquals(forTen, shownQuote())
    }

    @Test
    fun aSwapIsRefusedWhenThePriceDropsBeforeItRuns() {
        quote("1")
        // Account 2 sells 50 BNB for USDT in the same block, ahead of this swap.
        val trader = org.web3j.crypto.Credentials.create(com.example.kyrowallet.data.WalletManager.getWalletFromIndex(SEED, 2).privateKey)
        val path = DynamicArray(Address::class.java, listOf(Address(PancakeConfig.WBNB), Address(usdt)))
        val sell = FunctionEncoder.encode(Function("swapExactETHForTokens",
            listOf(Uint256(0), path, Address(trader.address), Uint256(Long.MAX_VALUE)), emptyList()))
        val tx = RawTransaction.createTransaction(BigInteger.ZERO, BigInteger.valueOf(3_000_000_000), BigInteger.valueOf(300_000),
            PancakeConfig.ROUTER, BigDecimal(50).movePointRight(18).toBigInteger(), sell)
        // Signed for chain id 56, the BSC id; landsFirst makes the node mine this transaction
        // ahead of the app's swap.
        bsc.landsFirst = Numeric.toHexString(TransactionEncoder.signMessage(tx, 56L, trader))
        swapAndWaitForHash()
        // landsFirst is cleared once used, and the app's USDT stays at 150, so the swap moved
        // nothing after the price fell.
        assertEquals(null, bsc.landsFirst)
        assertEquals(0, BigDecimal(150).compareTo(tokens(EVM0, usdt)))
    }

    @Test
    fun tokenToBnbApprovesThenSwaps() {
        // Blocks take 2 s: the approval's receipt comes a while after it is sent.
        bsc.blockTimeMs = 2000
        compose.onNodeWithContentDescription("Swap tokens").performClick()
        compose.waitForText("From: USDT")
        val quoted = quote("60")
        val bnbBefore = tokens(EVM0, null)
        swapAndWaitForHash()
        assertEquals(0, BigDecimal(90).compareTo(tokens(EVM0, usdt)))
        val gained = tokens(EVM0, null) - bnbBefore
        // Gas for the approval and the swap is paid in BNB, so the gain falls below the quote, but
        // by less than 0.01.
        assertTrue("gained $gained, quoted $quoted", gained > quoted - BigDecimal("0.01") && gained < quoted)
    }

    @Test
    fun tokenToTokenApprovesThenSwaps() {
        compose.onNodeWithContentDescription("Swap tokens").performClick()
        compose.waitForText("From: USDT")
        choose("To: BNB", "CAKE")
        val quoted = quote("24")
        swapAndWaitForHash()
        // Selling 24 of the 150 USDT leaves 126; CAKE is counted above the 40 the account starts
        // with.
        assertEquals(0, BigDecimal(126).compareTo(tokens(EVM0, usdt)))
        val received = tokens(EVM0, cake) - BigDecimal(40)
        assertTrue("received $received, quoted $quoted", received >= quoted && received - quoted < BigDecimal("0.000001"))
    }

    @Test
    fun swapHistoryOpensHistoryAndCancelReturns() {
        compose.onNodeWithText("Swap History").performClick()
        compose.waitForText("History")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Cancel")
        compose.onNodeWithText("Cancel").performClick()
        compose.waitForText("Recv")
    }

    @Test
    fun aQuoteWithoutAPoolIsAnError() {
        val usdc = Asset("USDC", 300.0, 1.0, "", "ERC20", "ETH", "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48", 6)
        val bnb = Asset("BNB", 2.5, 600.0, "", "NATIVE", "BSC", "", 18)
        var result = ""
        fetchSwapQuoteOnChain(BigDecimal.ONE, usdc, bnb) { result = it }
        // USDC on Ethereum paired with BNB on BSC gets ERROR through the callback instead of a
        // number.
        assertEquals("ERROR", result)
        assertEquals(EVM0, SessionManager.activeWallet.address)
    }
}
