package com.example.kyrowallet.ui.swap

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.kyrowallet.model.Asset

/**
 * Lists the assets that can be chosen for one side of a swap.
 */
@Composable
fun TokenSelectorDialog(assets: List<Asset>, onSelect: (Asset) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsTokenSelectorDialog.closeLabel) },
        dismissButton = ComposableSingletonsTokenSelectorDialog.emptyDismissButton,
        title = { Text("Select token") },
        text = {
            Column {
                assets.forEach { asset ->
                    Text(
                        "${asset.symbol}  ${asset.balance}",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(asset) }
                            .padding(vertical = 12.dp)
                    )
                }
            }
        }
    )
}
