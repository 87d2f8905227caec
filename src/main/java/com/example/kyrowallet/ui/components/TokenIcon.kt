/*
 * Draws a 36 dp filled circle colored by token symbol, with no text or image inside.
 */
package com.example.kyrowallet.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun TokenIcon(symbol: String) {
    // Matching is exact and case-sensitive: "eth", or any symbol other than the three listed,
    // falls back to Color.Gray.
    val color = when (symbol) {
        "ETH" -> Color(0xFF627EEA)
        "USDT" -> Color(0xFF26A17B)
        "BNB" -> Color(0xFFF3BA2F)
        else -> Color.Gray
    }

    Box(
        modifier = Modifier
            .size(36.dp)
            .background(color, CircleShape)
    )
}
