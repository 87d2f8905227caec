/*
 * Shows the seed phrase and derived private key of the wallet picked through SessionManager, each
 * behind its own toggle button. The screen loads stored wallets from WalletStorage, chooses one,
 * and derives the account's keys with WalletManager before drawing anything. A Back button pops
 * the navigation stack.
 */
package com.example.kyrowallet.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.storage.WalletStorage

@Composable
fun WalletInfoScreen(navController: NavController) {

    val context = LocalContext.current
    val wallets = WalletStorage.load(context)

    // Falls back to the first stored wallet when no id matches activeWalletId, so an unset or
    // stale id still shows a wallet if any exist.
    val wallet = wallets.firstOrNull { it.id == SessionManager.activeWalletId }
        ?: wallets.firstOrNull()

    // An empty wallet list ends here; returning early skips key derivation and the whole layout.
    if (wallet == null) {
        Text("Wallet not found", color = Color.Red)
        return
    }

    val seed = wallet.seed
    // Derivation uses activeAccountIndex, so the private key is per account while the seed shown
    // is shared by all accounts of this wallet.
    val walletData = WalletManager.getWalletFromIndex(
        seedPhrase = seed,
        index = SessionManager.activeAccountIndex
    )

    val privateKey = walletData.privateKey

    // Both flags start false and are remembered across recompositions, so secrets stay hidden
    // until requested.
    var showSeed by remember { mutableStateOf(false) }
    var showPrivateKey by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text("Secret Recovery", color = Color.White)

        Spacer(Modifier.height(24.dp))

        // Pressing again hides the seed, though the label never changes.
        Button(onClick = { showSeed = !showSeed }) { Text("Show Seed Phrase") }
        if (showSeed) {
            Spacer(Modifier.height(16.dp))
            Text(seed ?: "No seed available", color = Color.White)
        }

        Spacer(Modifier.height(24.dp))

        Button(onClick = { showPrivateKey = !showPrivateKey }) { Text("Show Private Key") }
        if (showPrivateKey) {
            Spacer(Modifier.height(16.dp))
            Text(privateKey ?: "No private key", color = Color.White)
        }

        // Taking all leftover height pushes Back to the bottom.
        Spacer(Modifier.weight(1f))

        Button(onClick = { navController.popBackStack() }) { Text("Back") }
    }
}
