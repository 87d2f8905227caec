/*
 * Shows the lock, security and confirm-seed screens directly through show, which replaces the
 * activity's content with a small navigation graph starting at the given route; a plain HOME text
 * marks arrival at home. The tests set the PIN or biometric state, lock the session through
 * SessionManager and act on the screen. They then check both the text reached and whether the
 * session reports itself locked, and confirmed records the confirm-seed callback.
 */
package com.example.kyrowallet

import android.hardware.biometrics.BiometricManager
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.ui.confirm.ConfirmSeedScreen
import com.example.kyrowallet.ui.lock.LockScreen
import com.example.kyrowallet.ui.security.SecurityScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The lock, security and confirm-seed screens, which no screen of the app navigates to, in a graph of their own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LockAndRoutesTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    private var confirmed = false

    /**
     * setContent replaces whatever MainActivity composed, so each call starts a fresh graph at
     * start. A second call in one test, as the last test makes, discards the earlier graph and its
     * back stack.
     */
    private fun show(start: String) = compose.activity.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = start) {
            composable("lock") { LockScreen(nav) }
            composable("home") { Text("HOME") }
            composable("security") { SecurityScreen(nav, fromLogin = true) }
            composable("confirm_seed") { ConfirmSeedScreen(SEED) { confirmed = true } }
        }
    }

    @Test
    fun wrongPinIsRefusedAndTheRightOneUnlocks() {
        show("lock")
        SecureStorage.savePin(compose.activity, "1234")
        SessionManager.lock()
        // onNode fails unless exactly one node matches, so the PIN field is the only editable node
        // here; 0000 differs from the saved 1234.
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Unlock with PIN").performClick()
        compose.waitForText("Wrong PIN")
        assertTrue(SessionManager.isLocked())

        // Replacement rather than input, so the field reads 1234 and not 00001234.
        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Unlock with PIN").performClick()
        compose.waitForText("HOME")
        assertFalse(SessionManager.isLocked())
    }

    @Test
    fun fingerprintUnlocksThroughTheBiometricPrompt() {
        Shadow.extract<ShadowBiometricManager>(compose.activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        show("lock")
        SessionManager.lock()
        compose.onNodeWithText("Use Fingerprint").performClick()
        // The prompt appears asynchronously, so the test waits until the shadow holds it before
        // completing it successfully.
        compose.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForText("HOME")
        assertFalse(SessionManager.isLocked())
    }

    @Test
    fun securityBackReturnsToTheLockScreenAndConfirmSeedListsTheWords() {
        show("security")
        // The graph starts at security, so reaching the lock screen cannot come from popping the
        // back stack; it has to come from the screen's own navigation.
        compose.onNodeWithText("Back").performClick()
        compose.waitForText("Unlock with PIN")

        show("confirm_seed")
        compose.waitForText("12. about")
        compose.onNodeWithText("I have saved it").performClick()
        assertTrue(confirmed)
    }
}
