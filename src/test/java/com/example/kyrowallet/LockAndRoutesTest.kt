package com.example.kyrowallet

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
import com.example.kyrowallet.ui.lock.LockScreen
import com.example.kyrowallet.ui.security.SecurityScreen
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lock and security routes, which no screen of the app navigates to, in a graph of their own. */
@RunWith(RobolectricTestRunner::class)
class LockAndRoutesTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    @Before
    fun setUp() {
        compose.activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "lock") {
                composable("lock") { LockScreen(nav) }
                composable("home") { Text("HOME") }
                composable("security") { SecurityScreen(nav, fromLogin = true) }
            }
        }
    }

    @Test
    fun wrongPinIsRefusedAndTheRightOneUnlocks() {
        SecureStorage.savePin(compose.activity, "1234")
        SessionManager.lock()
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Unlock with PIN").performClick()
        compose.waitForText("Wrong PIN")
        assertTrue(SessionManager.isLocked())

        compose.onNode(hasSetTextAction()).performTextReplacement("1234")
        compose.onNodeWithText("Unlock with PIN").performClick()
        compose.waitForText("HOME")
        assertFalse(SessionManager.isLocked())
    }

    @Test
    fun useFingerprintShowsTheBiometricPrompt() {
        compose.onNodeWithText("Use Fingerprint").performClick()
        compose.waitForIdle()
        assertNotNull(compose.activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
    }
}
