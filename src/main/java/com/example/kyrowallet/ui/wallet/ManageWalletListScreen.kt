package com.example.kyrowallet.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.storage.WalletStorage
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * The stored wallets; a card opens that wallet's manage screen.
 */
@Composable
fun ManageWalletListScreen(navController: NavController) {
    val wallets = WalletStorage.load(LocalContext.current)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(16.dp)
    ) {
        KyroTitle("Wallets")
        Spacer(Modifier.height(16.dp))
        LazyColumn {
            items(wallets.size) { index -> ManageWalletItemContent(wallets, navController)(this, index) }
        }
    }
}

fun WalletCardClick(navController: NavController, wallet: StoredWallet) {
    navController.navigate("manage_wallet/${wallet.id}")
}

@Composable
fun WalletCardContent(wallet: StoredWallet) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(wallet.name, color = Color.White)
        Text(wallet.id, color = Color.Gray)
    }
}
