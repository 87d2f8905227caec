package com.example.kyrowallet

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches MainActivity under Robolectric with the stand-ins, imports
 * the seed phrase given in -Dkyro.seed (if any) through the welcome screen, then writes what the
 * screen shows to target/screen.png and prints its texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules = freshStartAround(compose)

    @Test
    fun start() {
        val seed = System.getProperty("kyro.seed").orEmpty()
        if (seed.isBlank()) {
            compose.waitForText("I already have a wallet")
        } else {
            compose.importReadmeWallet(seed)
            compose.waitForText("USDT", timeout = 30_000)
        }
        compose.waitForIdle()
        val png = File("target/screen.png")
        png.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println(compose.onRoot(useUnmergedTree = true).printToString())
        println("Screenshot: ${png.absolutePath}")
    }
}
