package com.example.kyrowallet.ui.swap

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.ui.components.KyroTitle
import java.math.BigDecimal
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Swaps on the BSC router (PancakeConfig): BNB and the BSC tokens of the asset list. A token sold
 * is approved to the router first.
 */
@Composable
fun SwapScreen(navController: NavController, viewModel: WalletViewModel) {
    val bscAssets = viewModel.assets.filter { it.chain.equals("BSC", true) }
    var fromSymbol by remember { mutableStateOf("BNB") }
    var toSymbol by remember { mutableStateOf<String?>(null) }
    var amount by remember { mutableStateOf("") }
    var quote by remember { mutableStateOf("") }
    var result by remember { mutableStateOf("") }
    var selecting by remember { mutableStateOf<String?>(null) }

    val from = bscAssets.firstOrNull { it.symbol == fromSymbol }
    val to = bscAssets.firstOrNull { it.symbol == (toSymbol ?: bscAssets.firstOrNull { a -> a.symbol != fromSymbol }?.symbol) }
    val parsed = amount.toBigDecimalOrNull()

    LaunchedEffect(Unit) { viewModel.refreshAll() }

    LaunchedEffect(from, to, parsed) {
        quote = ""
        if (from != null && to != null && parsed != null && parsed > BigDecimal.ZERO) {
            // Waits here for the answer: a change of amount or assets cancels this effect, and the
            // answer to a cancelled request is dropped rather than shown.
            quote = suspendCancellableCoroutine { answer -> viewModel.fetchSwapQuoteOnChain(from, to, parsed) { answer.resume(it) } }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(16.dp)
    ) {
        KyroTitle("Swap")
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { selecting = "from" }) { Text("From: ${from?.symbol ?: "-"}", color = Color.White) }
            IconButton(
                onClick = {
                    if (from != null && to != null) {
                        fromSymbol = to.symbol
                        toSymbol = from.symbol
                    }
                },
                content = ComposableSingletonsSwapScreen.swapDirectionIcon
            )
            OutlinedButton(onClick = { selecting = "to" }) { Text("To: ${to?.symbol ?: "-"}", color = Color.White) }
        }
        Spacer(Modifier.height(8.dp))
        from?.let { Text("Balance: ${it.balance} ${it.symbol}", color = Color.Gray) }
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it.replace(",", ".") },
            label = ComposableSingletonsSwapScreen.amountLabel,
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        when {
            quote == "ERROR" -> Text("Quote failed", color = Color.Red)
            quote.isNotEmpty() -> Text("You receive ≈ $quote ${to?.symbol ?: ""}", color = Color.White)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (from == null || to == null || parsed == null) return@Button
                result = "Swapping..."
                if (from.symbol == "BNB") {
                    viewModel.swapTokens(from, to, parsed) { result = it }
                } else {
                    val amountIn = parsed.multiply(BigDecimal.TEN.pow(from.decimals)).toBigInteger()
                    viewModel.approveToken(from.contract, PancakeConfig.ROUTER, amountIn) { approved ->
                        if (approved) {
                            viewModel.swapTokens(from, to, parsed) { result = it }
                        } else {
                            result = "ERROR: approve failed"
                        }
                    }
                }
            },
            enabled = from != null && to != null && parsed != null && parsed > BigDecimal.ZERO,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Swap") }
        if (result.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(result, color = if (result.startsWith("0x")) Color.Green else Color.LightGray)
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { navController.navigate("history") },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsSwapScreen.swapHistoryLabel
        )
        OutlinedButton(
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth(),
            content = ComposableSingletonsSwapScreen.cancelLabel
        )
    }

    selecting?.let { side ->
        TokenSelectorDialog(
            assets = bscAssets.filter { it.symbol != (if (side == "from") to?.symbol else from?.symbol) },
            onSelect = { asset: Asset ->
                if (side == "from") fromSymbol = asset.symbol else toSymbol = asset.symbol
                selecting = null
            },
            onDismiss = { selecting = null }
        )
    }
}
