package com.example.kyrowallet

import android.util.Log

import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus

import kotlinx.coroutines.delay

/**
 * The hash also serves as the activity id for status updates.
 */
internal suspend fun WalletViewModel.startTrxWatcher(txHash: String) {

    // Up to 20 checks 10 s apart, about 200 s. Each check waits first.
    repeat(20) {

        delay(10000)

        Log.d("TRX_WATCHER", "CHECK TX = $txHash")

        val confirmed = repository.isTrxConfirmed(txHash)

        Log.d("TRX_WATCHER", "CONFIRMED = $confirmed")

        if (confirmed) {

            Log.d("TRX_WATCHER", "SETTING CONFIRMED txHash=$txHash")

            ActivityManager.updateStatus(
                txHash,
                ActivityStatus.CONFIRMED
            )

            return
        }
    }

    // Only reached after all checks fail to confirm, so a slow but valid transaction ends up
    // FAILED.
    ActivityManager.updateStatus(
        txHash,
        ActivityStatus.FAILED
    )
}
