package com.example.kyrowallet.ui.lock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.security.BiometricAuth
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * Unlocks the session with the stored PIN or with biometrics, then opens home.
 */
@Composable
fun LockScreen(navController: NavController) {
    val context = LocalContext.current
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    val unlock = {
        SessionManager.unlock()
        navController.navigate("home") { popUpTo("lock") { inclusive = true } }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(24.dp)
    ) {
        KyroTitle("Wallet locked")
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = pin,
            onValueChange = { pin = it; error = null },
            label = ComposableSingletonsLockScreen.enterPinLabel,
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        error?.let { Text(it, color = Color.Red) }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { if (SecureStorage.checkPin(context, pin)) unlock() else error = "Wrong PIN" },
            content = ComposableSingletonsLockScreen.unlockWithPinLabel
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                BiometricAuth.authenticate(
                    context as FragmentActivity,
                    onSuccess = unlock,
                    onError = { error = "Biometric unlock failed" }
                )
            },
            content = ComposableSingletonsLockScreen.useFingerprintLabel
        )
    }
}
