/*
 * Builds the detail page for one token symbol, taking its data from TokenRepository.getToken or,
 * when that returns null, from a TokenJson assembled on the spot. For ETH, TRX and BNB, fixed
 * names, descriptions and links replace whatever the repository holds, and bundled drawables
 * replace the remote logo. The resolved values then feed a top bar, a header, an optional
 * description, four LinkButtons and several InfoRows. LinkButton disables itself for a blank URL
 * and InfoRow draws nothing for an empty value, so missing data shrinks the page instead of
 * showing empty fields.
 */
package com.example.kyrowallet.ui.screen

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.kyrowallet.R
import com.example.kyrowallet.data.repository.TokenRepository
import com.example.kyrowallet.model.TokenJson

@Composable
fun TokenDetailScreen(
    symbol: String,
    navController: NavController,
) {

    // Read once during composition and handed to every LinkButton, because the click lambdas run
    // outside composition and cannot read LocalContext themselves.
    val context = LocalContext.current

    /**
     * ===============================
     * LOAD TOKEN
     * ===============================
     */
    val token = TokenRepository.getToken(symbol)
        ?: TokenJson(
            // Only the native coins are known here; any other symbol is shown by itself, with no
            // chain, type or decimals (an empty chain hides the Decimals row).
            name = when (symbol) {
                "ETH" -> "Ethereum"
                "TRX" -> "TRON"
                "BNB" -> "BNB Smart Chain"
                else -> symbol
            },
            symbol = symbol,
            logo = "",
            decimals = if (symbol == "TRX") 6 else 18,
            contract = "",
            chain = if (TokenRepository.isNativeCoin(symbol)) symbol else "",
            website = "",
            explorer = "",
            chartUrl = "",
            buyUrl = "",
            description = "",
            type = if (TokenRepository.isNativeCoin(symbol)) "coin" else null
        )

    /**
     * ===============================
     * IS NATIVE COIN?
     * ===============================
     */
    val isNative = symbol == "ETH" ||
            symbol == "BNB" ||
            symbol == "TRX"

    /**
     * ===============================
     * NATIVE FALLBACK INFO
     * ===============================
     */
    val nativeName = when (symbol) {
        "ETH" -> "Ethereum"
        "TRX" -> "TRON"
        else -> "BNB Smart Chain"
    }

    // The else branches here and below serve BNB only: these values are read only when isNative is
    // true, so any symbol other than ETH, TRX and BNB never reaches them.
    val nativeDescription = when (symbol) {
        "ETH" -> "Native coin of Ethereum network."
        "TRX" -> "Native coin of TRON network."
        else -> "Native coin of Binance Smart Chain."
    }

    val nativeWebsite = when (symbol) {
        "ETH" -> "https://ethereum.org"
        "TRX" -> "https://tron.network"
        else -> "https://www.bnbchain.org"
    }

    val nativeExplorer = when (symbol) {
        "ETH" -> "https://etherscan.io"
        "TRX" -> "https://tronscan.org"
        else -> "https://bscscan.com"
    }

    val nativeChart = when (symbol) {
        "ETH" -> "https://www.coingecko.com/en/coins/ethereum"
        "TRX" -> "https://www.coingecko.com/en/coins/tron"
        else -> "https://www.coingecko.com/en/coins/bnb"
    }

    /**
     * ===============================
     * FINAL DATA
     * ===============================
     */
    val name = if (isNative) {
        // For a native symbol the repository's own name is ignored even when getToken found a
        // token.
        nativeName
    } else {
        // An unknown symbol such as "XYZ" that the repository lacks gets the fallback TokenJson,
        // whose name is the symbol itself, so the header shows "XYZ".
        token.name
    }

    val description = if (isNative) {
        nativeDescription
    } else {
        token.description
    }

    val website = if (isNative) {
        nativeWebsite
    } else {
        token.website
    }

    val explorer = if (isNative) {
        nativeExplorer
    } else {
        token.explorer
    }

    val chart = if (isNative) {
        nativeChart
    } else {
        token.chartUrl
    }

    /**
     * BUY BUTTON
     * jangan tampil untuk native coin
     */
    val buyUrl = if (isNative) {
        ""
    } else {
        // For native coins the empty string makes LinkButton draw the Buy button disabled rather
        // than leaving it out.
        token.buyUrl
    }

    /**
     * ===============================
     * LOCAL ICON
     * ===============================
     */
    val localIcon: Int? = when (symbol) {

        "ETH" -> R.drawable.eth

        "TRX" -> R.drawable.trx

        "BNB" -> R.drawable.bnb

        else -> null
    }

    // Background is applied before padding so the dark colour fills the padded edge, and padding
    // comes before verticalScroll so the content scrolls inside the 16dp inset.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0F0F0F))
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {

        Spacer(Modifier.height(24.dp))

        /**
         * ===============================
         * TOP BAR
         * ===============================
         */
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {

            // Returns to the previous destination on the back stack.
            IconButton(
                onClick = {
                    navController.popBackStack()
                }
            ) { backIconLambda() }

            // The symbol is placed into the route unchanged, so the destination receives the same
            // string this screen was given.
            Button(
                onClick = {

                    navController.navigate(
                        "token_finance/$symbol"
                    )

                }
            ) { financialTextLambda() }
        }

        /**
         * ===============================
         * HEADER
         * ===============================
         */
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {

            // ICON
            if (localIcon != null) {

                // Reached only for ETH, TRX and BNB, the three symbols that have bundled
                // drawables.
                Image(
                    painter = painterResource(
                        id = localIcon
                    ),
                    contentDescription = name,
                    modifier = Modifier.size(42.dp)
                )

            } else {

                // Every other symbol takes token.logo from the repository; the fallback TokenJson
                // sets logo to an empty string.
                AsyncImage(
                    model = token.logo,
                    contentDescription = name,
                    modifier = Modifier.size(42.dp)
                )
            }

            Spacer(Modifier.width(12.dp))

            Column {

                Text(
                    text = name,
                    color = Color.White
                )

                Text(
                    text = symbol,
                    color = Color.Gray
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        /**
         * ===============================
         * DESCRIPTION
         * ===============================
         */
        if (!description.isNullOrEmpty()) {

            // The description and its spacer appear together, so a missing description removes the
            // whole block instead of leaving a 24dp gap.
            Text(
                text = description,
                color = Color.LightGray
            )

            Spacer(Modifier.height(24.dp))
        }

        /**
         * ===============================
         * LINKS
         * ===============================
         */
        Text(
            text = "Links",
            color = Color.White
        )

        // All four LinkButtons are always composed; a blank URL only disables its button, which
        // keeps the layout the same for every token.
        Spacer(Modifier.height(12.dp))

        // WEBSITE
        LinkButton(
            context = context,
            title = "Website",
            url = website,
        )

        // EXPLORER
        LinkButton(
            context = context,
            title = "Explorer",
            url = explorer,
        )

        // CHART
        LinkButton(
            context = context,
            title = "Chart",
            url = chart,
        )

        // BUY
        LinkButton(
            context = context,
            title = "Buy",
            url = buyUrl,
        )

        Spacer(Modifier.height(24.dp))

        /**
         * ===============================
         * TOKEN INFO
         * ===============================
         */
        Text(
            text = "Token Info",
            color = Color.White
        )

        Spacer(Modifier.height(12.dp))

        InfoRow(
            "Name",
            name
        )

        InfoRow(
            "Symbol",
            symbol
        )

        // An empty chain, as in the fallback for an unknown symbol, makes InfoRow return early, so
        // the row disappears.
        InfoRow(
            "Chain",
            token.chain
        )

        // The fallback TokenJson sets contract to an empty string, so tokens built from that
        // fallback show no Contract row.
        InfoRow(
            "Contract",
            token.contract
        )

        // takeIf turns decimals into null when chain is empty, which InfoRow then skips; for
        // example, unknown "XYZ" has decimals 18 but chain "", so no Decimals row appears, while
        // fallback TRX has chain "TRX" and shows 6.
        InfoRow(
            "Decimals",
            token.decimals.toString().takeIf { token.chain.isNotEmpty() }
        )
    }
}

/**
 * ===============================
 * OPEN URL
 * ===============================
 */
private fun openUrl(
    context: Context,
    url: String,
) {
    // Passes the parsed URI to whatever app handles ACTION_VIEW, with no blank check on the
    // string.
    context.startActivity(
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url)
        )
    )
}

/**
 * ===============================
 * LINK BUTTON
 * ===============================
 */
@Composable
private fun LinkButton(
    context: Context,
    title: String,
    url: String?,
) {

    // Trimming makes a whitespace-only URL count as blank; a null URL stays null.
    val safeUrl = url?.trim()

    // This one flag both greys out the button and guards the click, so a blank URL never reaches
    // Uri.parse.
    val enabled = !safeUrl.isNullOrBlank()

    Button(
        onClick = {

            if (enabled) {

                // The trimmed safeUrl is opened, so any leading or trailing spaces in the stored
                // link are dropped.
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(safeUrl)
                    )
                )
            }
        },

        modifier = Modifier.fillMaxWidth(),

        enabled = enabled
    ) {

        Text(title)
    }

    // Each button adds its own 8dp gap after itself, so the gaps between the four buttons stay
    // equal whether a button is enabled or not.
    Spacer(Modifier.height(8.dp))
}

/**
 * ===============================
 * INFO ROW
 * ===============================
 */
@Composable
private fun InfoRow(
    label: String,
    value: String?,
) {

    // Returning before any layout is emitted leaves no label and no padding behind, so empty
    // values add no height to the page.
    if (value.isNullOrEmpty()) return

    // The 6dp vertical padding separates consecutive rows, since InfoRow adds no spacer of its
    // own.
    Column(
        modifier = Modifier.padding(
            vertical = 6.dp
        )
    ) {

        Text(
            text = label,
            color = Color.Gray
        )

        Text(
            text = value,
            color = Color.White
        )
    }
}
