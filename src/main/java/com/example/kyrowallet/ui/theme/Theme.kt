package com.example.kyrowallet.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val KyroColors = darkColorScheme(
    primary = Color(0xFF3B82F6),
    onPrimary = Color.White,
    background = Color(0xFF0D0D0D),
    surface = Color(0xFF1A1A1A)
)

@Composable
fun KyroWalletTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = KyroColors, content = content)
}
