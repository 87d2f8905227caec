/*
 * Keeps two composable text lambdas as properties of one object, so each is created once and
 * callers reuse the same instance.
 */
package com.example.kyrowallet.ui.import_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsImportScreen {
    val seedPhraseLabel: @Composable () -> Unit = @Composable {
        Text("Seed Phrase")
    }

    // Button content
    val importWalletLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Import Wallet",
            color = Color.Black,
        )
    }

}
