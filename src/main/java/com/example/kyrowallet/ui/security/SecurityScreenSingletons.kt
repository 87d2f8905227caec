/*
 * Stores a row-scoped "Back" text label as one reusable composable lambda object.
 */
package com.example.kyrowallet.ui.security

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backTextLambda: @Composable RowScope.() -> Unit = { Text("Back") }
