package com.example.kyrowallet.ui.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.ui.components.KyroBody
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * How the wallet is protected. Opened from the lock screen, Back returns there; from a menu, it
 * returns to the previous screen.
 */
@Composable
fun SecurityScreen(navController: NavController, fromLogin: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(24.dp)
    ) {
        KyroTitle("Security")
        Spacer(Modifier.height(16.dp))
        KyroBody("The seed phrase stays on this device. The wallet opens locked: unlock it with your PIN or fingerprint.")
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                if (fromLogin) {
                    navController.navigate("lock") { popUpTo("lock") { inclusive = true } }
                } else {
                    navController.popBackStack()
                }
            },
            content = backTextLambda
        )
    }
}
