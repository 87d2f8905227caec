/*
 * Draws a scrollable information page on a black background with a title, a description, a summary
 * of the navigation flow and a security note, and ends with a Back button. Apart from its own
 * scroll position it holds no state. Its only action goes through the NavController passed in.
 */
package com.example.kyrowallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

@Composable
fun SettingsScreen(navController: NavController) {

    // The scroll position is remembered across recompositions, so the page keeps its offset while
    // it stays displayed and starts at the top when it is composed again.
    val scroll = rememberScrollState()

    // Modifier order matters here. The background comes before verticalScroll, so the black fill
    // covers the visible viewport. The padding comes after it, so the 16dp margin lies inside the
    // scrolled content and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(scroll)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            text = "Kyro Wallet",
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(20.dp))

        // fillMaxWidth makes the long paragraph wrap at the padded screen width, and each "\n\n"
        // pair leaves a blank line between paragraphs.
        Text(
            text =
                "It's a multichain BNB, Ethereum, and Tron wallet designed by the same Examplesoft team that created the USDT.z Bep20 token.\n\n" +
                        "It focuses on ensuring the privacy and confidentiality of users, tokens, and their transactions.\n\n" +
                        "Built with Android Compose and Kotlin, it uses encryption that guarantees robustness and security while maintaining a simple and essential UI.\n\n" +
                        "It gives users a clear and immediate understanding of the tokens they own and store.\n\n" +
                        "Distributed exclusively to selected users.",
            color = Color.LightGray,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(30.dp))

        Text(
            text = "Navigation Flow",
            color = Color.White
        )

        Spacer(modifier = Modifier.height(10.dp))

        // These bullets are plain Text with no click handlers, so tapping them does nothing.
        Text(
            text = "• Home → Tap token → Token Detail",
            color = Color.LightGray
        )
        Text(
            text = "• Token Detail → Financial section",
            color = Color.LightGray
        )
        Text(
            text = "• Financial → Send / Receive / Swap",
            color = Color.LightGray
        )
        Text(
            text = "• Each section → Transaction History access",
            color = Color.LightGray
        )

        Spacer(modifier = Modifier.height(30.dp))

        Text(
            text = "Security & Architecture",
            color = Color.White
        )

        Spacer(modifier = Modifier.height(10.dp))

        Text(
            text =
                "Kyro Wallet uses encrypted local storage and blockchain-based verification to ensure secure and transparent transactions.",
            color = Color.LightGray,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(40.dp))

        // Pops the top entry of the NavController's back stack to return to the screen beneath,
        // and ignores the Boolean result of the call.
        Button(
            onClick = { navController.popBackStack() },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.DarkGray,
                contentColor = Color.White
            ),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Back")
        }

        // The trailing spacer keeps the button clear of the bottom edge when scrolled to the end.
        Spacer(modifier = Modifier.height(20.dp))
    }
}
