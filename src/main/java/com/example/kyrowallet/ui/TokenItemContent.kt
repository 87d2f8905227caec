/*
 * Renders one row of a lazy token list. It looks up the asset at the given index and formats its
 * balance and US-dollar value with US number formatting. It then passes these, with a remembered
 * click action, to TokenItem.
 */
package com.example.kyrowallet.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.example.kyrowallet.model.Asset
import java.text.NumberFormat
import java.util.Locale

class TokenItemContent(
    private val items: List<Asset>,
    private val navController: NavController
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {

        val token = items[i]
        val symbol = token.symbol
        // The balance shows between 2 and 6 decimals, so 1234.5 becomes "1,234.50".
        val formatter = NumberFormat.getNumberInstance(Locale.US)
        formatter.minimumFractionDigits = 2
        formatter.maximumFractionDigits = 6
        val formattedBalance = formatter.format(token.balance)

        val usdFormatter = NumberFormat.getNumberInstance(Locale.US)
        usdFormatter.minimumFractionDigits = 2
        usdFormatter.maximumFractionDigits = 2

        // Keyed on both the controller and the token, so the same click action is reused across
        // recompositions until either one changes.
        val onOpen = remember(navController, token) {
            OpenTokenDetail(navController, token)
        }

        TokenItem(
            symbol = symbol,
            balance = formattedBalance,
            iconUrl = token.iconUrl,
            usdValue = usdFormatter.format(token.balance * token.usdPrice).let { "$$it" },
            onClick = onOpen
        )
    }
}
