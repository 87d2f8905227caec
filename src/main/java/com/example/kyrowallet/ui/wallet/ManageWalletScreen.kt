/*
 * Shows one stored wallet, looked up by id, with its name and id, and lets the user rename it
 * through a dialog or delete it. The wallet is read from WalletStorage each time the screen is
 * composed, and if no entry matches, only an error text is drawn. A rename keeps a draft name in
 * remembered state and writes an updated copy back through WalletStorage.updateWallet. A delete
 * removes the entry and, if it was the session's active wallet, clears the active wallet, account
 * and mnemonic in SessionManager. Both actions end by popping the back stack.
 */
package com.example.kyrowallet.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.storage.WalletStorage

@Composable
fun ManageWalletScreen(
    walletId: String,
    navController: NavController
) {
    val context = LocalContext.current

    // Storage is reread directly in the composition, so every recomposition calls load again. If
    // several entries share the id, only the first match is shown and edited.
    val wallet =
        WalletStorage.load(context)
            .firstOrNull { it.id == walletId }

    // When no stored wallet has this id, the screen shows only the red message, with no buttons
    // and no dialog.
    if (wallet == null) {

        Text(
            "Wallet not found",
            color = Color.Red
        )

        return
    }

    // Controls whether the rename AlertDialog is composed at all. It is remembered, so it survives
    // recompositions but is lost when the screen leaves the composition.
    var showDialog by remember {
        mutableStateOf(false)
    }

    // Holds the draft name typed in the dialog. The initializer runs once, so it is not refreshed
    // from storage on its own, which is why the Rename button resets it.
    var name by remember {
        mutableStateOf(wallet.name)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(16.dp)
    ) {

        Text(
            "Manage Wallet",
            color = Color.White,
            style =
                MaterialTheme.typography.titleLarge
        )

        Spacer(
            modifier = Modifier.height(24.dp)
        )

        Card(
            colors = CardDefaults.cardColors(
                containerColor =
                    Color(0xFF1C1C1E)
            )
        ) {

            Column(
                modifier = Modifier.padding(16.dp)
            ) {

                Text(
                    "Wallet Name",
                    color = Color.Gray
                )

                Spacer(
                    modifier = Modifier.height(4.dp)
                )

                // Shows the stored name, not the draft, so typing in the dialog does not change
                // this label.
                Text(
                    wallet.name,
                    color = Color.White
                )

                Spacer(
                    modifier = Modifier.height(8.dp)
                )

                // Resetting the draft before opening discards text left from a cancelled edit. For
                // example, typing "Savings" and pressing Cancel leaves name as "Savings", but
                // pressing Rename again shows the stored name.
                Button(
                    onClick = {

                        name = wallet.name

                        showDialog = true
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Rename")
                }

                Spacer(
                    modifier = Modifier.height(16.dp)
                )

                Text(
                    "Wallet ID",
                    color = Color.Gray
                )

                Spacer(
                    modifier = Modifier.height(4.dp)
                )

                // This id is the key passed to deleteWallet and compared with
                // SessionManager.activeWalletId below.
                Text(
                    wallet.id,
                    color = Color.White
                )
            }
        }

        Spacer(
            modifier = Modifier.height(32.dp)
        )

        // Deletion happens at once, with no confirmation step. The wallet is removed from storage
        // first, and only then is the session checked.
        Button(
            onClick = {

                WalletStorage.deleteWallet(
                    context,
                    wallet.id
                )

                // ★ если удалили активный кошелёк
                if (
                    SessionManager.activeWalletId
                    ==
                    wallet.id
                ) {

                    // Clearing sets an empty wallet id, account index 0 and an empty mnemonic, so
                    // the session no longer refers to the removed wallet. Other sessions pointing
                    // elsewhere are left untouched.
                    SessionManager
                        .setActiveWallet("")

                    SessionManager
                        .setActiveAccount(0)

                    SessionManager
                        .setMnemonic("")
                }

                navController.popBackStack()
            },
            colors =
                ButtonDefaults.buttonColors(
                    containerColor = Color.Red
                ),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Delete Wallet")
        }

        // Dismissing by tapping outside the dialog or pressing Cancel only hides it. The draft
        // stays in name until the next Rename resets it.
        if (showDialog) {

            // Save stores the draft exactly as typed, so an empty name is written as is. After
            // saving, the dialog closes and the screen pops back instead of showing the new name
            // here.
            AlertDialog(
                onDismissRequest = {
                    showDialog = false
                },
                confirmButton = {

                    Button(
                        onClick = {

                            // missing addresses and accounts are stored as empty values
                            val updated =
                                wallet.copy(
                                    evmAddress = wallet.evmAddress ?: "",
                                    tronAddress = wallet.tronAddress ?: "",
                                    accounts = wallet.accounts ?: emptyList()
                                ).copy(
                                    name = name
                                )

                            WalletStorage.updateWallet(
                                context,
                                updated
                            )

                            showDialog = false

                            navController.popBackStack()
                        }
                    ) {
                        Text("Save")
                    }
                },
                dismissButton = {

                    Button(
                        onClick = {
                            showDialog = false
                        }
                    ) {
                        Text("Cancel")
                    }
                },
                title = {
                    Text("Rename Wallet")
                },
                text = {

                    OutlinedTextField(
                        value = name,
                        onValueChange = {
                            name = it
                        },
                        label = {
                            Text("Wallet Name")
                        },
                        singleLine = true
                    )
                }
            )
        }
    }
}
