package com.example.kyrowallet.ui.swap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * Keys must stay distinct from those in the other singleton object.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsTokenSelectorDialog {
    /**
     * Emits no UI at all.
     */
    internal val emptyDismissButton: @Composable (() -> Unit) =
        composableLambdaInstance(
            1197427460,
            false,
            @Composable {
            },
        ) as @Composable (() -> Unit)

    /**
     * Button content slot, hence the RowScope receiver.
     * A plain lambda: cast to a receiver function type, a lambda instance fails Kotlin's arity
     * check (it reports arity 2), so the object could not initialize.
     */
    internal val closeLabel: @Composable (RowScope.() -> Unit) = {
        Text("Close", color = Color.Gray)
    }
}
