package com.example.kyrowallet

import android.util.Log

import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus

import kotlinx.coroutines.delay

/**
 * The hash also serves as the activity id for status updates.
 */
internal suspend fun WalletViewModel.startTrxWatcher(txHash: String) {

    // A check every 10 s, each after its wait, for as long as the node does not know the result:
    // a slow transaction is not given up on.
    while (true) {

        delay(10000)

        Log.d("TRX_WATCHER", "CHECK TX = $txHash")

        val confirmed = repository.isTrxConfirmed(txHash) ?: continue

        Log.d("TRX_WATCHER", "CONFIRMED = $confirmed")

        if (confirmed) {

            Log.d("TRX_WATCHER", "SETTING CONFIRMED txHash=$txHash")

            ActivityManager.updateStatus(
                txHash,
                ActivityStatus.CONFIRMED
            )

            return
        }

        break
    }

    // Only reached when the node holds the transaction with a failed result.
    ActivityManager.updateStatus(
        txHash,
        ActivityStatus.FAILED
    )
}
