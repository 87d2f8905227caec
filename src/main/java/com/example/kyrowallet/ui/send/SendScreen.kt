/*
 * Builds the wallet's send form. The user picks up an asset by symbol, enters a receiver address
 * (typed, pasted or scanned from a QR code) and an amount, and submits a transfer through
 * WalletViewModel. State lives in remembered Compose variables and in view model properties
 * (assets, gasFee, txState, txDuration). Each recomposition recomputes address validity, gas
 * sufficiency and whether Send is enabled from that state. On entry the wallet is refreshed, and a
 * gas estimate loads once the asset resolves. A granted camera permission opens a dialog that
 * binds a CameraX preview and an ML Kit barcode analyzer, and the first decoded value fills the
 * address.
 */
package com.example.kyrowallet.ui.send

import android.Manifest
import android.content.ClipboardManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.model.Asset
import com.example.kyrowallet.ui.compenents.ActiveAccountBadge
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import org.web3j.utils.Numeric

/**
 * symbol selects the asset from viewModel.assets, and navController serves the Back and History
 * buttons. The screen sends nothing by itself: viewModel.sendAsset is only called from the Send
 * button, which is enabled only when canSend holds.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SendScreen(
    navController: NavController,
    viewModel: WalletViewModel,
    symbol: String
) {

    // address and amount hold the raw text as entered. amount reaches sendAsset as this string,
    // not as the parsed number checked below.
    var address by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var scanned by remember { mutableStateOf(false) }

    val assets = viewModel.assets

    // Recomputed only when symbol or the assets list changes. Matching ignores case, so the symbol
    // "usdt" finds an asset whose symbol is "USDT". The result is null when nothing matches, for
    // example before the refresh fills the list, and every later use checks for null.
    val asset = remember(symbol, assets) {
        assets.firstOrNull {
            it.symbol.equals(symbol, ignoreCase = true)
        }
    }

    // expanded toggles the asset menu. showScanner becomes true only through the permission
    // callback, and false on Close, on dialog dismissal or on a decoded code.
    var expanded by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }


    val context = androidx.compose.ui.platform.LocalContext.current

    // The callback receives whether the CAMERA permission was granted. A denial leaves showScanner
    // false, so nothing opens and no message is shown.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            showScanner = true
        }
    }

    // A TRON asset needs a 34-character address starting with "T". Any other chain, including a
    // null asset, needs 42 characters starting with "0x". Only the prefix and the length are
    // checked.
    val isValidAddress = if (asset?.chain == "TRON") {
        address.startsWith("T") && address.length == 34
    } else {
        address.startsWith("0x") &&
                address.length == 42 &&
                Numeric.containsHexPrefix(address)
    }

    // Keyed on Unit, so the refresh runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        viewModel.refreshAll()
    }
    // The asset may only arrive with that refresh: the gas estimate waits for it.
    LaunchedEffect(asset?.symbol) {
        // Runs again whenever the resolved symbol changes. While the asset is null nothing loads,
        // and gasFee keeps whatever value it already had.
        asset?.let { viewModel.loadGasEstimate(it) }
    }

    // =========================
    // QR DETEKTÁLÁS
    // =========================
    LaunchedEffect(showScanner) {
        // Each opening of the scanner resets scanned to false.
        if (showScanner) {
            scanned = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .background(Color.Black)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        ActiveAccountBadge()

        Spacer(Modifier.height(16.dp))

        Text("Send", color = Color.White, style = MaterialTheme.typography.headlineMedium)

        Spacer(Modifier.height(28.dp))

        // Tapping the anchor field flips expanded; a dismissal request closes the menu.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {

            // Read-only, so typing cannot change it. It shows the resolved asset's symbol, or
            // stays empty when no asset matches.
            OutlinedTextField(
                value = asset?.symbol ?: "",
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Asset") },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    disabledTextColor = Color.White,
                    focusedContainerColor = Color(0xFF1A1A1A),
                    unfocusedContainerColor = Color(0xFF1A1A1A),
                    cursorColor = Color.White,
                    focusedBorderColor = Color.Gray,
                    unfocusedBorderColor = Color.DarkGray,
                    focusedLabelColor = Color.Gray,
                    unfocusedLabelColor = Color.Gray
                )
            )

            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                viewModel.assets.sortedByDescending { it.balance }

                // The menu's only visible entry is this line. It falls back to the route's symbol
                // when no asset resolved.
                Text(
                    "Asset: ${asset?.symbol ?: symbol}",
                    color = Color.White
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // This format call uses the device's default locale, so the separator may be a comma,
        // unlike the MAX value. A missing asset shows 0.000000 with no symbol.
        Text(
            "Balance: ${String.format("%.6f", asset?.balance ?: 0.0)} ${asset?.symbol ?: ""}",
            color = Color.Gray
        )

        Text(
            "Network: ${asset?.chain ?: ""}",
            color = Color.Gray
        )

        // =========================
        // ADDRESS + QR
        // =========================

        OutlinedTextField(
            value = address,
            onValueChange = { address = it },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Receiver Address") },
            trailingIcon = {
                Row(verticalAlignment = Alignment.Top) {

                    // 📋 PASTE gomb
                    TextButton(
                        onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            val text = clipboard?.primaryClip
                                ?.getItemAt(0)
                                ?.text
                                ?.toString()

                            if (!text.isNullOrBlank()) {
                                // Only the clipboard's first item is read. Blank or missing text
                                // leaves the address unchanged; otherwise surrounding whitespace
                                // is trimmed before it is set.
                                address = text.trim()
                            }
                        }
                    ) {
                        Text("📋")
                    }

                    // 📷 QR gomb
                    TextButton(onClick = {
                        launcher.launch(Manifest.permission.CAMERA)
                    }) {
                        Text("📷")
                    }
                }
            }
        )

        // The error appears only once something is entered, so an empty field is not flagged,
        // although Send stays disabled.
        if (address.isNotBlank() && !isValidAddress) {
            Text(
                "❌ Invalid wallet address",
                color = Color.Red
            )
        }

        Spacer(Modifier.height(12.dp))

        // =========================
        // AMOUNT
        // =========================

        OutlinedTextField(
            value = amount,
            onValueChange = {
                amount = it.replace(",", ".")
            },
            modifier = Modifier.fillMaxWidth(),
            readOnly = false,
            label = { Text("Amount ${asset?.symbol ?: ""}") },
            trailingIcon = {
                TextButton(
                    onClick = {
                        if (asset != null) {
                            // max is the balance minus the gas fee, floored at zero, and a
                            // non-numeric gasFee counts as zero. Balance 1.0 with fee "0.0021"
                            // gives 0.9979; balance 0.001 with fee 0.002 gives 0.
                            val max = (asset.balance - (viewModel.gasFee.toDoubleOrNull() ?: 0.0))
                                .coerceAtLeast(0.0)
                            // "%.8f" gives "0.99790000", and trimming yields "0.9979". A zero max
                            // becomes "0.00000000", then "0.", then "0". Locale.US keeps the "."
                            // whatever the device's separator.
                            amount = String.format(java.util.Locale.US, "%.8f", max).trimEnd('0').trimEnd('.')
                        }
                    }
                ) {
                    Text("MAX")
                }
            }
        )

        Spacer(Modifier.height(8.dp))

        // An unparseable fee string (a failed estimate) shows as is, in red.
        val gas = viewModel.gasFee.toDoubleOrNull() ?: Double.NaN
        // A missing asset counts as a zero balance, which feeds the ratio below.
        val balance = asset?.balance ?: 0.0

        // The fee is expressed as a share of the balance; a zero balance forces the ratio to 1.0.
        val gasRatio = if (balance > 0) gas / balance else 1.0

        // Fee 0.002 on balance 0.05 gives 0.04, which is green; 0.01 on 0.05 gives 0.2, which is
        // yellow. A NaN ratio fails both comparisons and lands in red.
        val gasColor = when {
            gasRatio < 0.1 -> Color.Green
            gasRatio < 0.3 -> Color.Yellow
            else -> Color.Red
        }

        // The chain name stands in as the unit after the fee.
        Text(
            "Estimated Gas: ${if (gas.isNaN()) viewModel.gasFee else String.format("%.6f", gas)} ${asset?.chain ?: ""}",
            color = gasColor
        )

        Spacer(Modifier.height(20.dp))

        // TRON always passes. Other chains need the balance strictly greater than the parsed fee,
        // so balance 0.002 with fee 0.002 fails. A missing asset or an unparseable fee also fails.
        // The amount does not enter this comparison.
        val gasOk = when {
            asset?.chain == "TRON" -> true
            else -> {
                val fee = viewModel.gasFee.toDoubleOrNull()
                if (fee != null && asset != null) {
                    Log.d("SEND_GAS", "CHAIN=${asset.chain}")
                    Log.d("SEND_GAS", "SYMBOL=${asset.symbol}")
                    Log.d("SEND_GAS", "BALANCE=${asset.balance}")
                    Log.d("SEND_GAS", "FEE=$fee")
                    Log.d("SEND_GAS", "RESULT=${asset.balance > fee}")
                    asset.balance > fee
                } else {
                    false
                }
            }
        }

        // Same prefix-and-length rule as the one above, keyed on the asset's chain. canSend reads
        // this value.
        val isValidAddress = when(asset?.chain){
            "TRON" -> address.startsWith("T") && address.length == 34
            else -> address.startsWith("0x") && address.length == 42 && Numeric.containsHexPrefix(address)
        }

        // Commas were already turned into dots, so "0,5" parses as 0.5. Inputs such as "", "." or
        // "1.2.3" give null and keep Send disabled.
        val parsedAmount = amount.toDoubleOrNull()

        // Every condition must hold: an asset, gas that passes (TRON skips it), a valid address,
        // and an amount above zero. For example, an EVM asset with balance 1.0, fee 0.002, a
        // well-formed "0x" address and amount "0.5" enables the button.
        val canSend = asset != null &&
                (asset.chain == "TRON" || gasOk) &&
                isValidAddress &&
                parsedAmount != null &&
                parsedAmount > 0.0

        // These logs are written on every recomposition, so each keystroke produces them again.
        Log.d(
            "SEND_CHECK",
            "asset=${asset?.symbol} isValidAddress=$isValidAddress amount=${amount.toDoubleOrNull()} gasOk=$gasOk canSend=$canSend"
        )
        Log.d("SEND_CHECK", "RAW AMOUNT='$amount'")

        Button(
            onClick = {
                if (asset != null) {
                    // The null check is repeated because the lambda captures asset, which is
                    // nullable; the raw amount string is what is passed.
                    viewModel.sendAsset(asset, address, amount)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = canSend,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF3B82F6)
            )
        ) {
            Text("Send")
        }

        Spacer(Modifier.height(20.dp))

        // Shown only for non-TRON assets, because gasOk is always true for TRON.
        if (!gasOk && asset != null && asset.chain != "TRON") {
            Text("❌ Insufficient balance for gas fee", color = Color.Red)
        }

        Spacer(Modifier.height(20.dp))

        // =========================
        // STATUS
        // =========================

        when (val state = viewModel.txState) {

            is WalletViewModel.TxState.Idle -> {
                // Submitted and Success show state.hash, Error shows state.message, and Submitted,
                // Pending and Success also show the elapsed txDuration divided by 1000.
                Text("Ready", color = Color.Gray)
            }

            is WalletViewModel.TxState.Loading -> {
                CircularProgressIndicator()
                Text("Submitting...")
            }

            is WalletViewModel.TxState.Submitted -> {
                Text("📤 Submitted", color = Color.Cyan)
                Text("TX: ${state.hash}")
                Text("Time: ${viewModel.txDuration / 1000}s", color = Color.Gray)
            }

            is WalletViewModel.TxState.Pending -> {
                CircularProgressIndicator()
                Text("⏳ Pending...")
                Text("Time: ${viewModel.txDuration / 1000}s", color = Color.Gray)
            }

            is WalletViewModel.TxState.Success -> {
                Text("✅ Confirmed", color = Color.Green)
                Text("TX: ${state.hash}")
                Text("Time: ${viewModel.txDuration / 1000}s", color = Color.Gray)
            }

            is WalletViewModel.TxState.Error -> {
                Text("❌ Failed", color = Color.Red)
                Text(state.message)
            }
        }

        Spacer(Modifier.height(20.dp))

        // =========================
        // NAVIGATION
        // =========================

        OutlinedButton(
            onClick = { navController.popBackStack() },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("⬅ Back")
        }

        Spacer(Modifier.height(10.dp))

        OutlinedButton(
            onClick = { navController.navigate("history") },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("📜 History")
        }

        // =========================
        // QR OVERLAY
        // =========================

        if (showScanner) {
            // The overlay is a full-screen dialog, so it covers the screen whatever height the
            // scrolling column gives its children. It appears only after the camera permission is
            // granted, and it closes on Close or on the first decoded code.
            androidx.compose.ui.window.Dialog(
                onDismissRequest = { showScanner = false },
                properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
            ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black),
                contentAlignment = Alignment.TopStart
            ) {

                    // This context and lifecycle owner are read inside the dialog's composition.
                    // bindToLifecycle ties the camera use cases to this lifecycle owner.
                    val context = androidx.compose.ui.platform.LocalContext.current
                    val lifecycleOwner =
                        androidx.compose.ui.platform.LocalLifecycleOwner.current

                    // Closing the overlay (Close, a decoded code, or leaving the screen) closes the
                    // scanner and unbinds the camera, so no analysis goes on behind it.
                    val scanner = remember { BarcodeScanning.getClient() }
                    // Keyed on Unit, so disposal runs once, when the dialog leaves composition.
                    // Because the scanner is remembered inside the dialog, each opening creates a
                    // new client.
                    DisposableEffect(Unit) {
                        onDispose {
                            scanner.close()
                            // Unbinding waits for the provider future and runs on the main
                            // executor, so it happens after disposal returns.
                            val provider = androidx.camera.lifecycle.ProcessCameraProvider.getInstance(context)
                            provider.addListener({ provider.get().unbindAll() }, androidx.core.content.ContextCompat.getMainExecutor(context))
                        }
                    }

                // The factory returns the PreviewView at once, still empty. The camera is bound
                // later, in the listener, when the provider future completes on the main thread.
                AndroidView(
                    factory = { ctx ->
                        val previewView = androidx.camera.view.PreviewView(ctx)

                        val cameraProviderFuture =
                            androidx.camera.lifecycle.ProcessCameraProvider.getInstance(ctx)

                        cameraProviderFuture.addListener({
                            // The listener runs only after the future completes, so get() here
                            // returns without blocking.
                            val cameraProvider = cameraProviderFuture.get()

                            val preview = androidx.camera.core.Preview.Builder().build()
                            // The preview frames are drawn into the PreviewView returned by the
                            // factory.
                            preview.setSurfaceProvider(previewView.surfaceProvider)

                            val selector = androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA

                            // 🔍 image analyzer
                            val imageAnalysis = androidx.camera.core.ImageAnalysis.Builder()
                                .setBackpressureStrategy(
                                    androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST
                                )
                                .build()

                            // Frames are analysed on the main executor. STRATEGY_KEEP_ONLY_LATEST
                            // drops the frames that arrive while one is still being decoded, so
                            // only the newest is kept.
                            imageAnalysis.setAnalyzer(
                                androidx.core.content.ContextCompat.getMainExecutor(ctx)
                            ) { imageProxy ->

                                val mediaImage = imageProxy.image
                                // Each ImageProxy must be closed before CameraX delivers more
                                // frames. A null image is closed at once; otherwise the proxy is
                                // closed only after ML Kit completes, whether it succeeds or
                                // fails.
                                if (mediaImage != null) {

                                    val image = InputImage.fromMediaImage(
                                        mediaImage,
                                        imageProxy.imageInfo.rotationDegrees
                                    )

                                    scanner.process(image)
                                        .addOnSuccessListener { barcodes ->

                                            val qr = barcodes.firstOrNull()

                                            // Only the first barcode in a frame counts. A null
                                            // rawValue is skipped and scanning goes on. The value
                                            // is not checked here; the address checks flag it
                                            // after it is set.
                                            qr?.rawValue?.let { value ->

                                                // 👉 ide jön a cím beillesztés
                                                address = value
                                                // Hiding the overlay removes the dialog, which
                                                // triggers the disposal that closes the scanner and
                                                // unbinds the camera.
                                                showScanner = false
                                            }
                                        }
                                        .addOnCompleteListener {
                                            imageProxy.close()
                                        }

                                } else {
                                    imageProxy.close()
                                }
                            }

                            try {
                                // Clears every use case already bound to this provider before
                                // preview and analysis are bound together.
                                cameraProvider.unbindAll()

                                cameraProvider.bindToLifecycle(
                                    lifecycleOwner,
                                    selector,
                                    preview,
                                    imageAnalysis
                                )

                            } catch (e: Exception) {
                                // A bind failure is printed and told to the user; the overlay stays
                                // up without a preview until Close.
                                e.printStackTrace()
                                // The toast shows the exception's message, which may be null.
                                android.widget.Toast.makeText(ctx, "Camera unavailable: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                            }

                        }, androidx.core.content.ContextCompat.getMainExecutor(ctx))

                        previewView
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Declared after the preview inside the Box, so it is drawn on top, at the top-end
                // corner.
                TextButton(
                    onClick = { showScanner = false },
                    modifier = Modifier.align(Alignment.TopEnd)
                ) {
                    Text("Close", color = Color.White)
                }

                Spacer(Modifier.height(10.dp))
            }
            }
        }
    }
}
