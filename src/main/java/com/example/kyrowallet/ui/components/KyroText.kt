/*
 * Four text helpers for a dark screen, each fixing one color and taking its size and weight from
 * the current MaterialTheme typography, so changing the theme's type scale restyles all of them.
 */
package com.example.kyrowallet.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun KyroTitle(text: String) {
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.headlineMedium
    )
}

@Composable
fun KyroSubtitle(text: String) {
    Text(
        text = text,
        color = Color(0xFFAAAAAA),
        style = MaterialTheme.typography.titleMedium
    )
}

@Composable
fun KyroBody(text: String) {
    Text(
        text = text,
        color = Color.White,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Uses the same muted color as the KyroInput placeholder.
 */
@Composable
fun KyroHint(text: String) {
    Text(
        text = text,
        color = Color(0xFF888888),
        style = MaterialTheme.typography.bodyMedium
    )
}
