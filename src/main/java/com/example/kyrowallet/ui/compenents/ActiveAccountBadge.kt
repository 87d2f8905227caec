/*
 * Shows the session's active account index as gray body text; an index of 2 reads "Account 2".
 */
package com.example.kyrowallet.ui.compenents

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.kyrowallet.data.SessionManager

@Composable
fun ActiveAccountBadge() {
    Text(
        text = "Account ${SessionManager.getActiveAccountIndex()}",
        color = Color.Gray,
        style = MaterialTheme.typography.bodyMedium
    )
}
