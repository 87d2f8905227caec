/*
 * Keeps composable slot content in top-level values, so callers reuse one lambda object rather
 * than creating a new one on every recomposition.
 */
package com.example.kyrowallet.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val backIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = "Back", tint = Color.White)
}
/**
 * The RowScope receiver fits row-shaped content slots, such as a Material button's content.
 */
internal val financialTextLambda: @Composable RowScope.() -> Unit = { Text("Financial") }
