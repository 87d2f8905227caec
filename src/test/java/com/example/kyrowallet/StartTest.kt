/*
 * After the rule built by freshStartAround, launching MainActivity must reach the welcome title
 * within five seconds, with the create-wallet button present.
 */
package com.example.kyrowallet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    @Test
    fun freshInstallReachesWelcome() {
        compose.waitUntil(5000) {
            compose.onAllNodes(hasText("Welcome to Kyro Wallet")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Create a new wallet").assertExists()
    }
}
