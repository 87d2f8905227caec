/*
 * Shows a receive screen for one token: it finds the active wallet's address on the token's chain
 * and displays it with a network label, a copy button, a block-explorer link and a QR code. The
 * symbol is looked up in TokenRepository, and its chain is mapped to a chain key. AddressResolver
 * turns that key and the wallet into an address. That address feeds the text, the clipboard copy,
 * getExplorerUrl and generateQR.
 */
package com.example.kyrowallet.ui.receive

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.repository.TokenRepository
import com.example.kyrowallet.data.resolver.AddressResolver
import com.example.kyrowallet.ui.compenents.ActiveAccountBadge
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun ReceiveScreen(
    navController: NavController,
    symbol: String
) {
    // A CompositionLocal can only be read during composition, so the clipboard is captured here
    // for later use in the click handler.
    val clipboard = LocalClipboardManager.current
    val token = TokenRepository.getToken(symbol)
    val assetUpper = symbol.uppercase()
    // The shown label is computed apart from the chain key below, so they can differ: an unknown
    // symbol other than TRX shows "UNKNOWN" while its key falls back to EVM.
    val chain = if (assetUpper == "TRX") "TRON" else token?.chain ?: "UNKNOWN"

    val wallet = SessionManager.getActiveWallet()
    // TRON markers are checked first, then ETH, then BSC/BNB; anything else is treated as EVM
    val resolvedChainKey = when {
        symbol.equals("TRX", true) -> "TRON"
        token?.chain?.contains("TRC", true) == true -> "TRON"
        token?.chain?.contains("TRON", true) == true -> "TRON"
        token?.chain?.contains("ETH", true) == true -> "ETH"
        token?.chain?.contains("BSC", true) == true -> "BSC"
        token?.chain?.contains("BNB", true) == true -> "BSC"
        else -> "EVM"
    }

    // The chain key chooses which of the wallet's addresses is shown, copied, linked and encoded.
    val address = AddressResolver.getAddress(resolvedChainKey, wallet)

    // Keying remember on the address means the QR bitmap is rebuilt only when the address changes,
    // not on every recomposition.
    val qrBitmap = remember(address) {
        generateQR(address)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0D0D0D))
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        ActiveAccountBadge()
        Spacer(modifier = Modifier.height(12.dp))
        // -----------------------------
        // TITLE
        // -----------------------------
        Text(
            "Receive",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(modifier = Modifier.height(20.dp))

        Text("Wallet Address:", color = Color.Gray)

        Spacer(modifier = Modifier.height(8.dp))

        Text(address, color = Color.White)

        Text("Network: $chain", color = Color.Gray)

        Spacer(modifier = Modifier.height(20.dp))

        // -----------------------------
        // COPY ADDRESS
        // -----------------------------
        Button(onClick = {
            clipboard.setText(androidx.compose.ui.text.AnnotatedString(address))
        }) {
            Text("Copy Address")
        }

        Spacer(modifier = Modifier.height(20.dp))

        // -----------------------------
        // VIEW EXTERNAL (BLOCK EXPLORER)
        // -----------------------------
        Button(onClick = {
            val url = getExplorerUrl(symbol, resolvedChainKey, address)
            if (url.isNotEmpty()) {
                // A URL exists only for the BSC, ETH and TRON keys, so for EVM this button does
                // nothing.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                navController.context.startActivity(intent)
            }
        }) {
            Text("View Explorer")
        }

        Spacer(modifier = Modifier.height(30.dp))

        // -----------------------------
        // QR IMAGE
        // -----------------------------
        qrBitmap?.let {
            // The image is left out when generateQR returned null.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = "QR Code",
                modifier = Modifier.size(220.dp)
            )
        }
    }
}

// -----------------------------------------
// BLOCK EXPLORER
// -----------------------------------------
fun getExplorerUrl(symbol: String, chain: String, address: String): String {
    // Matches on the resolved chain key, not the displayed label, and returns an empty string for
    // any other key.
    return when (chain) {
        "BSC" -> "https://bscscan.com/address/$address"
        "ETH" -> "https://etherscan.io/address/$address"
        "TRON" -> "https://tronscan.org/#/address/$address"
        else -> ""
    }
}

// -----------------------------------------
// QR GENERATOR
// -----------------------------------------
fun generateQR(text: String): Bitmap? {
    return try {
        val writer = QRCodeWriter()
        // Asks for a 512 by 512 matrix, then reads the actual size back instead of assuming it.
        val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 512, 512)

        val w = bitMatrix.width
        val h = bitMatrix.height
        // RGB_565 is enough for pure black and white, at two bytes per pixel.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

        // Each set module becomes a black pixel and each clear one a white pixel.
        for (x in 0 until w) {
            for (y in 0 until h) {
                bmp.setPixel(
                    x,
                    y,
                    if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
                )
            }
        }
        bmp
    } catch (e: Exception) {
        // Any encoding or bitmap failure returns null, which the screen treats as having no QR
        // code.
        null
    }
}
