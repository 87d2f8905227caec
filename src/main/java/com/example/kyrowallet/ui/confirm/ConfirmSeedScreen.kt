package com.example.kyrowallet.ui.confirm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.kyrowallet.ui.components.KyroBody
import com.example.kyrowallet.ui.components.KyroHint
import com.example.kyrowallet.ui.components.KyroTitle

/**
 * Shows the seed phrase word by word; confirming means it was written down.
 */
@Composable
fun ConfirmSeedScreen(mnemonic: String, onConfirmed: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(24.dp)
    ) {
        KyroTitle("Recovery Phrase")
        Spacer(Modifier.height(8.dp))
        KyroHint("Write these words down in order and keep them safe.")
        Spacer(Modifier.height(16.dp))
        mnemonic.split(" ").filter { it.isNotBlank() }.forEachIndexed { i, word ->
            KyroBody("${i + 1}. $word")
        }
        Spacer(Modifier.height(24.dp))
        Button(onClick = onConfirmed) { Text("I have saved it") }
    }
}
