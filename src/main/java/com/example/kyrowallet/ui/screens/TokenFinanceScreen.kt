package com.example.kyrowallet.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * The financial actions of one token: send, receive and swap.
 */
@Composable
fun TokenFinanceScreen(symbol: String, navController: NavController) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .padding(16.dp)
    ) {
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { navController.popBackStack() }, content = backIconLambda)
            KyroTitle(symbol)
        }
        Spacer(Modifier.height(24.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = { navController.navigate("send/$symbol") },
                modifier = Modifier.weight(1f),
                content = sendTextLambda
            )
            Button(
                onClick = { navController.navigate("receive/$symbol") },
                modifier = Modifier.weight(1f),
                content = recvTextLambda
            )
            Button(
                onClick = { navController.navigate("swap") },
                modifier = Modifier.weight(1f),
                content = swapTextLambda
            )
        }
    }
}
