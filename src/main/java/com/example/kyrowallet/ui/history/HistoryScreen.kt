/*
 * Renders, with Jetpack Compose, the transaction history of the wallet currently held by
 * SessionManager. HistoryScreen reads every entry from ActivityManager, keeps those sent from the
 * active wallet's EVM or Tron address, and lists them newest-first under a header and back button.
 * Each entry is drawn by HistoryRow, which colors the status, asks the view model for a token
 * icon, opens a block explorer when the card is tapped, and copies the full hash when the hash
 * line is tapped. The list is re-read from ActivityManager each time HistoryScreen recomposes.
 */
package com.example.kyrowallet.ui.history

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.activity.ActivityItem
import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.ui.compenents.ActiveAccountBadge

@Composable
fun HistoryScreen(viewModel: WalletViewModel, onBack: () -> Unit) {


    val activeAddr = SessionManager.activeWallet.address

    val activeWallet = SessionManager.activeWallet
    // Both comparisons ignore case, so a checksummed EVM address matches its lowercase form;
    // entries whose fromAddress is some other account are not shown.
    val items = ActivityManager.getAll().filter {
        it.fromAddress.equals(activeWallet.evmAddress, true) ||
                it.fromAddress.equals(activeWallet.tronAddress, true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ActiveAccountBadge()
        Spacer(Modifier.height(12.dp))
        Text("History", color = Color.White, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(
            onClick = onBack, modifier = Modifier.fillMaxWidth()
        ) { Text("Torna indietro") }

        Spacer(Modifier.height(16.dp))

        LazyColumn {
            // Reverses the order returned by getAll, so stored entries A, B, C are listed as C, B,
            // A.
            items(items.reversed()) { item ->
                HistoryRow(item, viewModel)

            }
        }
    }
}

@SuppressLint("UnrememberedMutableState")
@Composable
fun HistoryRow(item: ActivityItem, viewModel: WalletViewModel) {
    val context = LocalContext.current
    // As a when-expression over the status it must cover every value, so a new ActivityStatus will
    // not compile here until it gets a color.
    val statusColor = when (item.status) {
        ActivityStatus.PENDING -> Color(0xFFFFC107)
        ActivityStatus.CONFIRMED -> Color(0xFF00C853)
        ActivityStatus.FAILED -> Color(0xFFF44336)
        ActivityStatus.SUBMITTED -> Color(0xFF9E9E9E)
    }

    // Tapping the card uppercases item.chain to pick an explorer, so "trc20" becomes TRC20 and
    // opens the tronscan transaction page for the hash.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clickable {
                // 👇 Qui costruiamo il link in base alla rete (chain)
                val url = if (item.txHash == null) "" else when (item.chain.uppercase()) {
                    "BSC", "BEP20" -> "https://bscscan.com/tx/${item.txHash}"
                    "ETH", "ERC20" -> "https://etherscan.io/tx/${item.txHash}"
                    "TRX", "TRON", "TRC20" -> "https://tronscan.org/#/transaction/${item.txHash}"
                    else -> ""
                }
                // Unknown chains, and entries without a hash yet, have no explorer link to open
                if (url.isNotEmpty()) {
                    // ACTION_VIEW on an https URI hands the link to an app that handles web links;
                    // startActivity throws ActivityNotFoundException if no app can.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                }
            },
        colors = CardDefaults.cardColors(containerColor = Color(0xFF111111))
    ) {
        val clipboardManager = LocalClipboardManager.current
        // Shadows the outer context with the same LocalContext value; the Toast below uses this
        // one.
        val context = LocalContext.current

// Riga principale con simbolo e status
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // A null symbol becomes an empty key, and " usdt" becomes "USDT" because uppercase
                // runs before trim.
                val key = item.tokenSymbol?.uppercase()?.trim().orEmpty()
                val img = viewModel.getTokenIcon(key)

                // The icon can be a drawable resource id or a string that Coil loads; blank
                // strings and any other type get a same-sized Spacer, so the text column stays
                // aligned.
                when (img) {
                    is Int -> Image(painterResource(img), null, modifier = Modifier.size(28.dp))
                    is String -> if (img.isNotBlank()) Image(
                        rememberAsyncImagePainter(img),
                        null,
                        modifier = Modifier.size(28.dp)
                    ) else Spacer(
                        Modifier.size(28.dp)
                    )

                    else -> Spacer(Modifier.size(28.dp))
                }
                Spacer(Modifier.width(10.dp))

                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("${item.type} ${item.tokenSymbol ?: ""}", color = Color.White)
                    Text(item.amount, color = Color.Gray)
                    // Keeps at most the first 10 characters, and the ellipsis is always appended,
                    // so a null address shows "To: ...".
                    Text("To: ${(item.toAddress ?: "").take(10)}...", color = Color.DarkGray)

                    // 👇 hash con copia in clipboard
                    Text(
                        "Hash: ${(item.txHash ?: "").take(10)}...",
                        color = Color.Gray,
                        modifier = Modifier.clickable {
                            // Copies the full hash, not the truncated text on screen; with no hash
                            // an empty string is copied and the toast still appears.
                            clipboardManager.setText(AnnotatedString(item.txHash ?: ""))
                            Toast.makeText(context, "Hash copiato", Toast.LENGTH_SHORT).show()
                        }
                    )
                }

            }

            // Shows the raw enum name, e.g. CONFIRMED in green or PENDING in amber.
            Text(item.status.name, color = statusColor)

        }
    }
}
