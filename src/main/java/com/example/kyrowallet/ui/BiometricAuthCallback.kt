/*
 * On a successful biometric check, unlocks the session through SessionManager and only then asks
 * the view model to refresh all data.
 */
package com.example.kyrowallet.ui

import androidx.biometric.BiometricPrompt
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.data.SessionManager

class BiometricAuthCallback(private val viewModel: WalletViewModel) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        SessionManager.unlock()
        viewModel.refreshAll()
    }
}
