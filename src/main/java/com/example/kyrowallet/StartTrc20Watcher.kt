package com.example.kyrowallet

import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus

import kotlinx.coroutines.delay

internal suspend fun WalletViewModel.startTrc20WatcherBody(
    activityId: String,
    txId: String
) {
    // A check every 10 s, the first after the first delay, for as long as the node does not know
    // the result.
    while (true) {

        delay(10000)

        val confirmed = repository.isTrxConfirmed(txId) ?: continue

        if (confirmed) {
            ActivityManager.updateStatus(
                activityId,
                ActivityStatus.CONFIRMED
            )
            return
        }

        break
    }

    // Reached only when the node holds the transaction with a failed result.
    ActivityManager.updateStatus(
        activityId,
        ActivityStatus.FAILED
    )
}
