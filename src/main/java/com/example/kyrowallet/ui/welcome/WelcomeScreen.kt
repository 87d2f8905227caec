/*
 * Draws a full-screen dark column, centred both ways, with a title, a one-line hint and two
 * stacked buttons. It holds no state: a tap on the first button calls onCreate and a tap on the
 * second calls onImport, so the caller decides where each one leads.
 */
package com.example.kyrowallet.ui.welcome

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.kyrowallet.ui.components.KyroButton
import com.example.kyrowallet.ui.components.KyroHint
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * First screen without a stored wallet: create a new one or import a seed phrase.
 */
@Composable
fun WelcomeScreen(onCreate: () -> Unit, onImport: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        KyroTitle("Welcome to Kyro Wallet")
        Spacer(Modifier.height(8.dp))
        KyroHint("BNB Smart Chain, Ethereum and TRON in one wallet")
        Spacer(Modifier.height(32.dp))
        KyroButton("Create a new wallet", onCreate)
        Spacer(Modifier.height(12.dp))
        KyroButton("I already have a wallet", onImport)
    }
}
