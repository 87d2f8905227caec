package com.example.kyrowallet

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.storage.WalletStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RestartTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun storedSeedOpensHomeLockedAndRegistersTheWallet() {
        freshStart()
        SecureStorage.saveSeed(ApplicationProvider.getApplicationContext(), SEED)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(EVM0)
            assertTrue(SessionManager.isLocked())
            val wallets = WalletStorage.load(ApplicationProvider.getApplicationContext())
            assertEquals(listOf("Wallet 1" to EVM0), wallets.map { it.name to it.id })
        }
    }
}
