/*
 * Covers launches where a seed is already in SecureStorage. The activity is started with
 * ActivityScenario after the seed is written, rather than by a rule that would launch it before
 * the test body runs. The first test expects home to open locked, with the seed registered as a
 * single wallet named Wallet 1 whose id is EVM0. The second unlocks that locked home through a
 * successful biometric prompt.
 */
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL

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

    @Test
    fun lockedHomeUnlocksThroughTheBiometricPrompt() {
        freshStart()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        SecureStorage.saveSeed(context, SEED)
        val biometrics = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        biometrics.setCanAuthenticate(true)
        // Strong biometrics together with device credential, plus a secure device and keyguard, so
        // the shadows report both kinds of authenticator as usable.
        biometrics.setAuthenticatorType(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.KeyguardManager::class.java)).apply {
            setIsDeviceSecure(true)
            setIsKeyguardSecure(true)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(EVM0)
            compose.waitUntil(10_000) {
                // Each poll moves the main looper's clock on by one second, so delayed work such
                // as showing the prompt gets to run.
                advanceMainLooper(1)
                ShadowBiometricPrompt.getCurrentPrompt() != null
            }
            assertTrue(SessionManager.isLocked())
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitUntil(10_000) {
                advanceMainLooper(1)
                !SessionManager.isLocked()
            }
        }
    }
}
