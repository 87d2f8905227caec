/*
 * A click action that navigates to the token detail route, using the token's symbol as the last
 * path segment.
 */
package com.example.kyrowallet.ui

import androidx.navigation.NavController
import com.example.kyrowallet.model.Asset

class OpenTokenDetail(
    private val navController: NavController,
    private val token: Asset
) : () -> Unit {

    override fun invoke() {
        navController.navigate("token_detail/${token.symbol}")
    }
}
