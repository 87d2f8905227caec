package com.example.kyrowallet

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.ui.navigation.AppNavigation
import com.example.kyrowallet.ui.theme.KyroWalletTheme

class MainActivity : FragmentActivity() {

    /**
     * Scoped to this activity, so the same instance survives configuration changes such as
     * rotation and is the one handed to the navigation graph.
     */
    private val viewModel: WalletViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so content draws behind the system bars from the first frame.
        enableEdgeToEdge()

        // Process lifecycle events are observed but currently trigger nothing. The observer goes
        // when this activity is destroyed, so a recreated activity does not add another.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_STOP -> Unit

                    Lifecycle.Event.ON_START -> Unit

                    else -> Unit
                }
            }.also { observer ->
                lifecycle.addObserver(LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_DESTROY) ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
                })
            }
        )

        // 👇 Inicializar el ActivityManager apenas el Activity existe
        ActivityManager.init(applicationContext)

        setContent {
            KyroWalletTheme {
                AppNavigation(viewModel)
            }
        }
    }
}
