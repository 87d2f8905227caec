/*
 * Holds shared composable lambdas for this package: a white back arrow and three short text
 * labels, each a single object reused by every caller.
 */
package com.example.kyrowallet.ui.screens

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
 * Setting softWrap to false with maxLines 1 keeps each label on one line when its row is narrow.
 */
internal val sendTextLambda: @Composable RowScope.() -> Unit = { Text("Send", softWrap = false, maxLines = 1) }
internal val recvTextLambda: @Composable RowScope.() -> Unit = { Text("Recv", softWrap = false, maxLines = 1) }
internal val swapTextLambda: @Composable RowScope.() -> Unit = { Text("Swap", softWrap = false, maxLines = 1) }
