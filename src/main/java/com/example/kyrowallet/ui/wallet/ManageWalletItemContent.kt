/*
 * Looks up a stored wallet by list index and draws it as a full-width dark card. Tapping the card
 * passes the shared NavController and that wallet to WalletCardClick, and WalletCardContent fills
 * the card body.
 */
package com.example.kyrowallet.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.example.kyrowallet.data.StoredWallet

/** Renders one clickable wallet card of the manage-wallets list. */
class ManageWalletItemContent(
    private val items: List<StoredWallet>,
    private val navController: NavController,
) {

    /**
     * Being an operator, an instance is called like a function, for example content(scope, index),
     * from a lazy list's item block.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie in 0 until items.size, or List.get throws IndexOutOfBoundsException.
        val wallet = items[index]

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 6.dp)
                .clickable {
                    WalletCardClick(navController, wallet)
                },
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFF1C1C1E),
            ),
        ) {
            WalletCardContent(wallet)
        }
    }
}
