/*
 * Builds the app's single navigation graph and, on first composition, starts two tasks. One waits
 * for SessionManager to report initialized and then passes the context to the view model. The
 * other restores a session from a seed in SecureStorage, adding a StoredWallet for it when none
 * matches. Both tasks and the route lambdas share the SessionManager singleton, so screens read
 * the active wallet, account and mnemonic from it rather than from route arguments. Routes with
 * placeholders carry only a symbol, wallet id or flag.
 */
package com.example.kyrowallet.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.example.kyrowallet.SettingsScreen
import com.example.kyrowallet.WalletViewModel
import com.example.kyrowallet.data.SecureStorage
import com.example.kyrowallet.data.SessionManager
import com.example.kyrowallet.data.StoredWallet
import com.example.kyrowallet.data.WalletManager
import com.example.kyrowallet.storage.WalletStorage
import com.example.kyrowallet.ui.HomeScreen
import com.example.kyrowallet.ui.confirm.ConfirmSeedScreen
import com.example.kyrowallet.ui.create.CreateWalletScreen
import com.example.kyrowallet.ui.history.HistoryScreen
import com.example.kyrowallet.ui.import_.ImportScreen
import com.example.kyrowallet.ui.lock.LockScreen
import com.example.kyrowallet.ui.receive.ReceiveScreen
import com.example.kyrowallet.ui.screen.TokenDetailScreen
import com.example.kyrowallet.ui.screens.TokenFinanceScreen
import com.example.kyrowallet.ui.security.SecurityScreen
import com.example.kyrowallet.ui.send.SendScreen
import com.example.kyrowallet.ui.splash.SplashScreen
import com.example.kyrowallet.ui.swap.SwapScreen
import com.example.kyrowallet.ui.wallet.ManageWalletListScreen
import com.example.kyrowallet.ui.wallet.ManageWalletScreen
import com.example.kyrowallet.ui.wallet.WalletInfoScreen
import com.example.kyrowallet.ui.wallet.WalletSelectorScreen
import com.example.kyrowallet.ui.welcome.WelcomeScreen

import kotlinx.coroutines.delay

/**
 * The one view model received here is handed to every screen that takes one, so selector, send,
 * swap and history share its state.
 */
@Composable
fun AppNavigation(viewModel: WalletViewModel) {
    val context = LocalContext.current
    // Remembered so that the same controller survives recomposition; every route lambda below
    // navigates through it.
    val navController = rememberNavController()
    val isLocked = remember { mutableStateOf(false) }

    // wait until the session manager is initialized
    LaunchedEffect(Unit) {
        // Checks every 10 ms. viewModel.init runs only after the flag turns true, and the effect
        // is cancelled if AppNavigation leaves composition first.
        while (!SessionManager.isInitialized()) {
            delay(10)
        }
        // now init model for UI
        viewModel.init(context)
    }

    // restore session from the stored seed
    LaunchedEffect(Unit) {
        // Both Unit-keyed effects start once and run independently, so this restore may finish
        // before or after viewModel.init.
        val seed = SecureStorage.getSeed(context)

        if (!seed.isNullOrEmpty()) {

            val accounts = WalletStorage.load(context)

            // Matches on the whole mnemonic string, so a seed already stored under any name is
            // reused rather than added a second time.
            val existing = accounts.find { it.seed == seed }

            if (existing == null) {

                // Derives the account at index 0; its address becomes the first StoredWallet
                // constructor argument.
                val result = WalletManager.getWalletFromIndex(seed,0)

                // The name counts existing wallets: with 2 stored, the new one is "Wallet 3".
                val name = "Wallet ${accounts.size + 1}"

                WalletStorage.addWallet(
                    context,
                    StoredWallet(
                        result.address,
                        name,
                        seed
                    )
                )

                // Storage is reloaded so the active id comes from the saved entry rather than from
                // the object built above.
                val newAccounts = WalletStorage.load(context)
                val added = newAccounts.find { it.seed == seed }

                if (added != null) {
                    SessionManager.activeWalletId = added.id
                }

            } else {

                SessionManager.activeWalletId = existing.id

            }

            // keep the mnemonic in the session
            SessionManager.mnemonic = seed
            // The account index is set to 0 on every restore that finds a seed.
            SessionManager.activeAccount = 0
        }


    }

    // Splash is the root of the back stack.
    NavHost(navController = navController,  startDestination = "splash" ) {

        // =========================
        // SPLASH
        // =========================
        composable("splash") {
            SplashScreen(navController)
        }

        // =========================
        // LOCK
        // =========================
        composable("lock") {
            LockScreen(navController)
        }

        // =========================
        // WELCOME
        // =========================
        composable("welcome") {
            WelcomeScreen(
                onCreate = { navController.navigate("create_wallet") },
                onImport = { navController.navigate("import") }
            )
        }

        // =========================
        // CREATE WALLET
        // =========================
        composable("create_wallet") {

            CreateWalletScreen { pin ->

                // 1. generate seed
                val entropy = ByteArray(16)
                // 16 bytes is 128 bits of entropy, which MnemonicUtils turns into a 12-word BIP-39
                // mnemonic.
                java.security.SecureRandom().nextBytes(entropy)
                val seed = org.web3j.crypto.MnemonicUtils.generateMnemonic(entropy)

                // 2. save secure
                SecureStorage.saveSeed(context, seed)
                // The PIN goes into the same SecureStorage as the seed.
                SecureStorage.savePin(context, pin)

                // 3. derive wallet
                val result = WalletManager.getWalletFromIndex(seed,0)

                // 4. set session
                SessionManager.mnemonic = seed
                SessionManager.activeAccount = 0
                // The active wallet id is the derived address, and the StoredWallet below uses
                // that same address as its id, so the two agree.
                SessionManager.activeWalletId = result.address
                // Setting this lets the polling effect above proceed to viewModel.init if it is
                // still waiting.
                SessionManager.setInitialized(true)

                // 5. store wallet
                val count = WalletStorage.load(context).size
                // Counted before addWallet, so with no wallets stored the first one is named
                // "Wallet 1".
                val name = "Wallet ${count + 1}"

                val wallet = StoredWallet(
                    id = result.address,
                    name = name,
                    seed = seed
                )

                WalletStorage.addWallet(context, wallet)

                navController.navigate("home") {
                    // Removes create_wallet from the back stack, so pressing back on home cannot
                    // reopen PIN entry.
                    popUpTo("create_wallet") { inclusive = true }
                }
            }
        }

        // =========================
        // CONFIRM SEED
        // =========================
        composable("confirm_seed") {

            // Taken from the session at composition, which holds whatever the create or restore
            // path last stored.
            val mnemonic = SessionManager.mnemonic

            ConfirmSeedScreen(
                mnemonic = mnemonic,
                onConfirmed = {
                    SessionManager.unlock()
                    navController.navigate("home") {
                        // Pops up to and including splash, clearing the onboarding stack so that
                        // home becomes the root.
                        popUpTo("splash") { inclusive = true }
                    }
                }
            )
        }

        composable("wallet_selector") {
            WalletSelectorScreen(navController, viewModel)
        }

        composable(
            route = "security/{fromMenu}"
        ) { backStackEntry ->

            val fromMenu = backStackEntry.arguments
                ?.getString("fromMenu") == "true"

            SecurityScreen(
                navController = navController,
                fromLogin = !fromMenu
            )
        }

        // =========================
        // HOME
        // =========================
        composable("home") {
            HomeScreen(navController)
        }

        composable("wallet_info") {
            WalletInfoScreen(navController)
        }

        composable("wallet_info/{seed}") {
            WalletInfoScreen(navController)
        }

        composable("settings") {
            SettingsScreen(navController)
        }

        composable("send/{symbol}",
            arguments = listOf(navArgument("symbol"){ type = NavType.StringType })
        ) {

            // A missing symbol falls back to an empty string, and the screen still opens.
            val symbol = it.arguments?.getString("symbol") ?: ""
            SendScreen(navController,viewModel,symbol)
        }

        composable("receive/{symbol}") {
            val symbol = it.arguments?.getString("symbol") ?: ""
            ReceiveScreen(navController,symbol)
        }

        composable("swap") {
            SwapScreen(navController,viewModel)
        }

        composable("manage_wallets") {
            ManageWalletListScreen(navController)
        }

        composable(
            "manage_wallet/{walletId}") { backStackEntry ->

            val walletId =
                backStackEntry.arguments?.getString("walletId")!!
            // Unlike the symbol routes, a missing walletId throws a NullPointerException through
            // !! instead of getting a default.
            ManageWalletScreen(walletId, navController)
        }

        composable("import") {
            ImportScreen(navController)
        }

        composable("token_detail/{symbol}",
            arguments = listOf(navArgument("symbol") { type = NavType.StringType })
        ) {
            val symbol = it.arguments?.getString("symbol") ?: ""
            TokenDetailScreen(symbol = symbol, navController = navController)
        }

        // No navArgument is declared, so the segment arrives with the default string type.
        composable("token_finance/{symbol}") {
            val symbol = it.arguments?.getString("symbol") ?: ""
            TokenFinanceScreen(symbol = symbol, navController = navController)
        }
        composable("history") {

            // Back pops a single entry instead of navigating to a fixed route, returning to
            // whichever screen opened history.
            HistoryScreen(

                viewModel = viewModel,

                onBack = { navController.popBackStack() }
            )
        }
    }
}
