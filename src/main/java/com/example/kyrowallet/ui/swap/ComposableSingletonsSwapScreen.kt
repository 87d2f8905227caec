package com.example.kyrowallet.ui.swap

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

/**
 * The unchecked cast turns the lambda instance back into its plain composable function type.
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
internal object ComposableSingletonsSwapScreen {
    /**
     * Each entry captures nothing, so one shared instance is reused; false means no recomposition
     * tracking is needed.
     */
    internal val swapDirectionIcon: @Composable (() -> Unit) =
        composableLambdaInstance(
            1224331765,
            false,
            @Composable {
                Icon(
                    Icons.Default.SwapVert,
                    contentDescription = "Swap tokens",
                    tint = Color.White,
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * The key passed in is a signed Int and may be negative.
     */
    internal val amountLabel: @Composable (() -> Unit) =
        composableLambdaInstance(
            -466704724,
            false,
            @Composable {
                Text("Amount")
            },
        ) as @Composable (() -> Unit)

    /**
     * RowScope receiver, so it can fill a button's content slot.
     * A plain lambda: cast to a receiver function type, a lambda instance fails Kotlin's arity
     * check (it reports arity 2), so the object could not initialize.
     */
    internal val swapHistoryLabel: @Composable (RowScope.() -> Unit) = {
        Text("Swap History")
    }

    internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel", color = Color.White)
    }
}
