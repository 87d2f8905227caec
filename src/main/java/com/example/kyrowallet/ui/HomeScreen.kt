/*
 * Renders the wallet home screen with Jetpack Compose. On entry it shows a biometric or
 * device-credential prompt when the session reports locked, records session activity, and asks the
 * view model for the token list and balances. It reads the active wallet from SessionManager and
 * its name from WalletStorage, then draws a top bar with navigation routes, a balance card that
 * sums the value of every asset, and a scrolling token list. ActionButton and TokenItem are small
 * dark-styled building blocks: a button and a clickable token row with a remotely loaded icon.
 */
package com.example.kyrowallet.ui

import android.net.Uri
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.rememberAsyncImagePainter
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.storage.WalletStorage
import com.example.kyrowallet.ui.compenents.ActiveAccountBadge
import com.google.gson.Gson
import java.text.NumberFormat
import java.util.Locale

/**
 * Recomposes whenever view model state it reads changes, so reads such as the active wallet and
 * the stored wallet name run again on each pass.
 */
@Composable
fun HomeScreen(navController: NavController) {

    val context = LocalContext.current

    // viewModel() returns the instance scoped to the current ViewModelStoreOwner, so recomposition
    // keeps the same view model and its loaded data.
    val viewModel: WalletViewModel = viewModel()

    val activeWallet = SessionManager.getActiveWallet()
    // Used as the key of the token-loading effect below, so switching the active wallet restarts
    // that effect.
    val address = activeWallet.address

        // A Unit key runs this block once when the screen enters composition, not on later
        // recompositions.
        LaunchedEffect(Unit) {

            if (SessionManager.isLocked()) {

                // BiometricPrompt needs a FragmentActivity, so the hosting activity must be one or
                // this cast throws.
                val activity = context as FragmentActivity

                // The main executor delivers the authentication callbacks on the UI thread.
                val executor = ContextCompat.getMainExecutor(context)

                val biometricManager =
                    BiometricManager.from(context)

                // The prompt is shown only when a strong biometric or device credential can be
                // used; otherwise nothing is shown here.
                if (
                    biometricManager.canAuthenticate(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                                or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                    ) ==
                    BiometricManager.BIOMETRIC_SUCCESS
                ) {

                    // Because device credential is among the allowed authenticators, the builder
                    // must not set a negative button text, and none is set.
                    val promptInfo =
                        BiometricPrompt.PromptInfo.Builder()
                            .setTitle("Kyro Wallet")
                            .setSubtitle("Unlock wallet")
                            .setAllowedAuthenticators(
                                BiometricManager.Authenticators.BIOMETRIC_STRONG
                                        or BiometricManager.Authenticators.DEVICE_CREDENTIAL
                            )
                            .build()

                    // The outcome of authentication is handled by the callback, which gets the
                    // view model.
                    val biometricPrompt =
                        BiometricPrompt(
                            activity,
                            executor,
                            BiometricAuthCallback(viewModel)
                        )

                    biometricPrompt.authenticate(promptInfo)

                }

            }

        }

    // Mark the session as active on entry
    LaunchedEffect(Unit) {
        // Counts as activity so the screen opening itself refreshes the session's activity state.
        SessionManager.updateActivity()
    }

    LaunchedEffect(Unit) {

        // Runs once on entry even when the address is empty, unlike the keyed effect below.
        viewModel.loadTokenList()

    }

    // Load tokens whenever the active address changes
    LaunchedEffect(address) {

        // An empty address stops the effect before any network-facing loads start.
        if (address.isEmpty()) return@LaunchedEffect

        viewModel.loadTokenList()

        // Runs after loadTokenList, so the refresh works on the freshly requested token list.
        viewModel.refreshAll()

    }

    val assets = viewModel.assets

    // A non-numeric or empty balance string parses to null and falls back to 0.0; for example
    // "abc" gives 0.0.
    val bnb = viewModel.bnbBalance.toDoubleOrNull() ?: 0.0
    val eth = viewModel.ethBalance.toDoubleOrNull() ?: 0.0
    val trx = viewModel.trxBalance.toDoubleOrNull() ?: 0.0

    val clipboard = LocalClipboardManager.current
    val haptic = LocalHapticFeedback.current

    /* ---------- BACKGROUND ---------- */

    var showMenu by remember { mutableStateOf(false) }

    // Reloads the stored wallets on every recomposition and takes the first one whose id matches
    // the active id; null when none matches.
    val walletName = WalletStorage.load(context)
        .firstOrNull { it.id == SessionManager.getActiveWalletId() }?.name

    // The trailing arrow suffix marks the label as a selector in both the named and the unnamed
    // case.
    val displayName = if (walletName != null) "$walletName \u25BC" else "Select wallet \u25BC"

    // The Unit key keeps the same tap detector across recompositions, and taps it sees on the
    // column refresh session activity.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .statusBarsPadding()
            .padding(16.dp)
            .pointerInput(Unit) { detectTapGestures(onTap = { SessionManager.updateActivity() }) }
    ) {

        /* ---------- TOP BAR ---------- */

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {

            Text(
                text = displayName,
                style = MaterialTheme.typography.titleMedium,
                color = Color.White,
                modifier = Modifier.clickable { navController.navigate("wallet_selector") }
            )

            // The Box anchors the DropdownMenu to the menu icon, so the menu opens next to it.
            Box(contentAlignment = Alignment.TopStart) {

                Text(
                    text = "☰",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.White,
                    modifier = Modifier.clickable { showMenu = true }
                )

                // showMenu alone controls visibility: the icon sets it, and dismissal or any item
                // click clears it.
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {

                    // Reads activeWalletId as a property, unlike the getter used above. A missing
                    // wallet or seed gives an empty string, and Uri.encode keeps spaces or slashes
                    // from splitting the route.
                    DropdownMenuItem(
                        text = { Text("Recovery seed") },
                        onClick = {
                            showMenu = false
                            val stored = WalletStorage.load(context).firstOrNull { it.id == SessionManager.activeWalletId }
                            val seed = stored?.seed ?: ""
                            navController.navigate("wallet_info/" + Uri.encode(seed))
                        }
                    )

                    // Same destination name as the item above but with no path segment.
                    DropdownMenuItem(
                        text = { Text("Wallet info") },
                        onClick = {
                            showMenu = false
                            navController.navigate("wallet_info")
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Import wallet") },
                        onClick = {
                            showMenu = false
                            navController.navigate("import")
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Create wallet") },
                        onClick = {
                            showMenu = false
                            navController.navigate("create_wallet")
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Switch wallet") },
                        onClick = {
                            showMenu = false
                            navController.navigate("manage_wallets")
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Settings") },
                        onClick = {
                            showMenu = false
                            navController.navigate("settings")
                        }
                    )

                }

            }

        }

        Spacer(Modifier.height(24.dp))

        // Compute portfolio total locally from assets
        var totalUsd = 0.0
        // Recomputed on each composition. For example, 1.5 at 300.0 plus 10 at 0.2 gives 452.0.
        assets.forEach { a ->
            totalUsd += a.balance * a.usdPrice
        }

        /* ---------- BALANCE CARD ---------- */

        Card(
            modifier = Modifier
                .fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1A1A))
        ) {

            Column(
                modifier = Modifier.padding(16.dp)
            ) {

                ActiveAccountBadge()

                Spacer(Modifier.height(8.dp))

                Text(
                    text = "Address",
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )

                Spacer(Modifier.height(6.dp))

                // Shown on one line with an ellipsis, but a tap copies the full address.
                Text(
                    text = address,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = Color.White,
                    modifier = Modifier.clickable {
                        clipboard.setText(AnnotatedString(address))
                        // The LongPress haptic type is reused here to confirm the copy.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        Toast.makeText(context, "Address copied", Toast.LENGTH_SHORT).show()
                    }
                )

                Spacer(Modifier.height(16.dp))

                // Format totalUsd with US locale and 2 decimals
                val fmt = remember {
                    // US locale gives comma grouping and a dot decimal; fixing both digit limits
                    // at 2 turns 1234.5 into "1,234.50".
                    val nf = NumberFormat.getNumberInstance(Locale.US)
                    nf.minimumFractionDigits = 2
                    nf.maximumFractionDigits = 2
                    nf
                }

                Text(
                    text = "$${fmt.format(totalUsd)}",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Color.White
                )

            }

        }

        Spacer(Modifier.height(24.dp))

        Spacer(Modifier.height(24.dp))

        Text(
            text = "Tokens",
            style = MaterialTheme.typography.titleMedium,
            color = Color.White
        )

        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the list the height left in the column, so it scrolls inside that space
        // instead of growing the screen.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {

            // One item per asset index; each index is drawn by the function that TokenItemContent
            // returns, called with the item scope and the index.
            items(assets.size) { index -> TokenItemContent(assets, navController)(this, index) }

        }

    }

}



/**
 * A fixed 48dp high button on a dark container with white label text; the caller supplies the
 * click action.
 */
@Composable
fun ActionButton(
    label: String,
    onClick: () -> Unit
) {

    Button(
        onClick = onClick,
        modifier = Modifier.height(48.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFF2A2A2A)
        )
    ) {

        Text(
            text = label,
            color = Color.White
        )

    }

}

/**
 * Takes already formatted strings, so it does no number formatting itself. Coil loads the icon
 * asynchronously from iconUrl, and the null content description marks the icon as decorative for
 * accessibility.
 */
@Composable
fun TokenItem(
    symbol: String,
    balance: String,
    iconUrl: String,
    usdValue: String,
    onClick: () -> Unit
) {

    // The whole row is the click target. SpaceBetween pushes the balance to the far right, away
    // from the icon and text group.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp)
            .clickable { onClick() },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {

        Row {

            Image(
                painter = rememberAsyncImagePainter(
                    model = iconUrl
                ),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )

            Spacer(modifier = Modifier.width(10.dp))

            // Symbol and USD value stack vertically beside the icon, with the value in gray
            // beneath the symbol.
            Column {

                Text(
                    text = symbol,
                    color = Color.White
                )

                Text(
                    text = usdValue,
                    color = Color.Gray
                )

            }

        }

        Text(
            text = balance,
            color = Color.White
        )

    }

}
