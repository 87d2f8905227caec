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
internal object ComposableSingletonsTokenSelectorDialogKt {
    /**
     * Emits no UI at all.
     */
    internal val lambda1197427460: @Composable (() -> Unit) =
        composableLambdaInstance(
            1197427460,
            false,
            @Composable {
            },
        ) as @Composable (() -> Unit)

    /**
     * Button content slot, hence the RowScope receiver.
     */
    internal val lambda248148507: @Composable (RowScope.() -> Unit) =
        composableLambdaInstance(
            -248148507,
            false,
            @Composable { _: RowScope ->
                Text("Close", color = Color.Gray)
            },
        ) as @Composable (RowScope.() -> Unit)
}
