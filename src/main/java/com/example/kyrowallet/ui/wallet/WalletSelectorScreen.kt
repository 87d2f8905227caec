/*
 * Lists the stored wallets and lets the user pick a wallet and one of its derived accounts,
 * writing the choice into SessionManager and then opening the home screen. WalletSelectorScreen
 * loads the wallets from WalletStorage and renders one WalletItem per wallet. It passes each item
 * a callback that records the wallet id, its seed and the chosen account index on SessionManager.
 * WalletItem derives a fixed number of accounts from the wallet seed and lists them only while its
 * card is expanded. The wallet name row and the settings button both open the manage screen for
 * that wallet's id.
 */
package com.example.kyrowallet.ui.wallet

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.storage.WalletStorage

@Composable
fun WalletSelectorScreen(
    navController: NavController,
    viewModel: WalletViewModel
) {
    val context = LocalContext.current
    // The stored list is read again on each recomposition of this screen, because the result is
    // not held in remember.
    val wallets = WalletStorage.load(context)

    LaunchedEffect(Unit) {
        wallets.forEach {

        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Select Wallet",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(Modifier.height(16.dp))

        LazyColumn {
            // Each wallet's callback captures that wallet, so a tap on any account row makes its
            // own wallet the active one, with that wallet's seed as the session mnemonic.
            items(wallets) { wallet ->
                WalletItem(
                    wallet = wallet,
                    navController = navController,
                    onSelectAccount = { index ->
                        SessionManager.setActiveWallet(wallet.id)
                        SessionManager.mnemonic = wallet.seed
                        SessionManager.setActiveAccount(index)
                    }
                )
            }
        }
    }
}

@Composable
fun WalletItem(
    wallet: StoredWallet,
    navController: NavController,
    onSelectAccount: (Int) -> Unit
) {
    // Fixed count of accounts derived per wallet, giving indices 0 to 4; the "Accounts" label
    // shows this constant rather than a stored count.
    val displayAccounts = 5
    var expanded by remember { mutableStateOf(false) }
    // Keyed on the seed, so this starts from the session's current account index and resets only
    // when a different seed is shown in this slot; it is used for highlighting only together with
    // isSelected.
    var selectedAccount by remember(wallet.seed) {
        mutableStateOf(SessionManager.activeAccountIndex)
    }


    // Derives one account per index from the same seed, for example indices 0, 1, 2, 3 and 4 when
    // displayAccounts is 5. Remembering by seed keeps the derivation from rerunning on every
    // recomposition, such as each expand or collapse.
    val accounts = remember(wallet.seed) {
        MutableList(displayAccounts) { index ->
            WalletManager.getWalletFromIndex(
                wallet.seed,
                index
            )
        }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("WALLET ITEM LOADED", color = Color.Red)

        // True only when the session's active wallet id equals this wallet's id, so at most one
        // card uses the lighter background and shows account highlights.
        val isSelected = SessionManager.activeWalletId == wallet.id
        // Tapping anywhere on the card toggles the account list, except on the name row and the
        // button, which navigate instead.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded },
            colors = CardDefaults.cardColors(
                containerColor = if (isSelected)
                    Color(0xFF2A2A2E)
                else
                    Color(0xFF1C1C1E) // dark card background
            )
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Wallet Name
                Column(
                    modifier = Modifier.padding(12.dp)
                ) {

                    Row(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // The route embeds the wallet id, so the manage screen receives the id
                            // to find this wallet.
                            navController.navigate("manage_wallet/${wallet.id}")
                        },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(wallet.name, color = Color.White)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Accounts: $displayAccounts",
                        color = Color.Gray
                    )
                }


                Button(
                    modifier = Modifier.padding(start = 12.dp),
                    onClick = {
                        navController.navigate("manage_wallet/${wallet.id}")
                    }
                ) {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = "Wallet Settings",
                        tint = Color.White
                    )
                }

                // Accounts (collapsible)
                if (expanded) {
                    Spacer(Modifier.height(8.dp))

                    Column(
                        modifier = Modifier.padding(start = 12.dp)
                    ) {
                        Text(
                            text = "Accounts",
                            color = Color.White
                        )

                        Spacer(Modifier.height(8.dp))

                        // Account rows are built from the remembered list, so their order matches
                        // the derivation index shown in each label.
                        accounts.forEachIndexed { index, account ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isSelected && selectedAccount == index)
                                            Color(0x22FFFFFF)
                                        else
                                            Color.Transparent
                                    )
                                    .clickable {
                                        // The session index is set here and again inside
                                        // onSelectAccount. The local state is updated so the check
                                        // mark moves at once, and the callback then fixes the
                                        // active wallet and mnemonic before navigation.
                                        SessionManager.setActiveAccount(index)
                                        selectedAccount = index
                                        onSelectAccount(index)

                                        // Popping up to and including any existing "home" entry
                                        // leaves a single home destination on the back stack after
                                        // the switch.
                                        navController.navigate("home") {
                                            popUpTo("home") { inclusive = true }
                                        }
                                    }
                                    .padding(vertical = 6.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "Account $index",
                                    color = Color.White
                                )
                                // Weight takes the leftover row width, pushing the check mark and
                                // the address to the right edge.
                                Spacer(Modifier.weight(1f))
                                // The check mark needs both conditions; a matching index in a
                                // wallet that is not active shows nothing.
                                if (isSelected && selectedAccount == index) {
                                    Text(text = "✔", color = Color(0xFF00FF88))
                                }
                                // Shows at most the first ten characters plus "..."; take(10)
                                // returns a shorter address whole, still followed by "...".
                                Text(
                                    text = account.address.take(10) + "...",
                                    color = Color.Gray
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
