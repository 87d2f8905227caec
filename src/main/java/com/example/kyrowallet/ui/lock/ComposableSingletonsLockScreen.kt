/*
 * Holds composable lambdas, each created once and reused, that each draw one fixed Material 3 text
 * label.
 */
package com.example.kyrowallet.ui.lock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsLockScreen {
    internal val enterPinLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Enter PIN")
    }

    /**
     * The RowScope receiver lets this lambda be passed where row-scoped content is expected, such
     * as a Material 3 Button's content slot.
     */
    internal val unlockWithPinLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Unlock with PIN")
    }

    internal val useFingerprintLabel: @Composable RowScope.() -> Unit = {
                androidx.compose.material3.Text("Use Fingerprint")
    }

}
