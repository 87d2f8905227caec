package com.example.kyrowallet.ui.import_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.storage.WalletStorage
import com.example.kyrowallet.ui.components.KyroTitle
import org.web3j.crypto.MnemonicUtils

/**
 * Imports a BIP-39 seed phrase as a stored wallet and makes it the active one.
 */
@Composable
fun ImportScreen(navController: NavController) {
    val context = LocalContext.current
    var phrase by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(24.dp)
    ) {
        KyroTitle("Import")
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it; error = null },
            label = ComposableSingletonsImportScreen.seedPhraseLabel,
            modifier = Modifier.fillMaxWidth(),
            minLines = 3
        )
        error?.let { Text(it, color = Color.Red) }
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = {
                val seed = phrase.trim().lowercase().split(Regex("\\s+")).joinToString(" ")
                if (!MnemonicUtils.validateMnemonic(seed)) {
                    error = "Invalid seed phrase"
                    return@Button
                }
                val result = WalletManager.getWalletFromIndex(seed, 0)
                val wallets = WalletStorage.load(context)
                if (wallets.none { it.id == result.address }) {
                    WalletStorage.addWallet(
                        context,
                        StoredWallet(result.address, "Wallet ${wallets.size + 1}", seed)
                    )
                }
                // The first wallet's seed is what the next start looks for.
                if (SecureStorage.getSeed(context).isNullOrEmpty()) {
                    SecureStorage.saveSeed(context, seed)
                }
                SessionManager.mnemonic = seed
                SessionManager.activeAccount = 0
                SessionManager.setActiveWallet(result.address)
                SessionManager.setInitialized(true)
                navController.navigate("home") { popUpTo(0) { inclusive = true } }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color.White),
            content = ComposableSingletonsImportScreen.importWalletLabel
        )
    }
}
