package com.example.kyrowallet.ui.splash

import android.annotation.SuppressLint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import kotlinx.coroutines.delay

@SuppressLint("RememberReturnType")
@Composable
fun SplashScreen(navController: NavHostController) {

    // Read here because LocalContext is only readable during composition, not inside the effect's
    // coroutine.
    val context = LocalContext.current

    /**
     * loading indicator
     */
    var showLoader by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition and is not restarted by
    // recomposition.
    LaunchedEffect(Unit) {

        // load stored seed
        val seed = SecureStorage.getSeed(context)

        // CASE 1: No wallet created
        if (seed.isNullOrEmpty()) {

            navController.navigate("welcome") {
                // Removing splash from the back stack keeps Back from returning to it.
                popUpTo("splash") { inclusive = true }
            }

            // Skips the session setup below, which needs a stored seed.
            return@LaunchedEffect
        }

        // CASE 2: Wallet exists

        // Load wallet into memory
        SessionManager.setMnemonic(seed)

        // Active wallet index
        SessionManager.setActiveAccount(0)

        // Lock wallet initially
        SessionManager.lock()

        // Mark wallet initialized
        SessionManager.setInitialized(true)

        // Short delay before navigating
        delay(150)

        // Navigate to wallet
        navController.navigate("home") {
            // Same as the welcome route: splash must not stay reachable by Back.
            popUpTo("splash") { inclusive = true }
        }
    }
}
