package com.example.kyrowallet

import com.example.kyrowallet.activity.ActivityManager
import com.example.kyrowallet.activity.ActivityStatus

import kotlinx.coroutines.delay

internal suspend fun WalletViewModel.startTrc20WatcherBody(
    activityId: String,
    txId: String
) {
    // Up to 20 checks 10 s apart, about 200 s. The first check comes after the first delay.
    repeat(20) {

        delay(10000)

        val confirmed = repository.isTrxConfirmed(txId)

        if (confirmed) {
            ActivityManager.updateStatus(
                activityId,
                ActivityStatus.CONFIRMED
            )
            return
        }
    }

    // Reached only when no check confirmed; a later confirmation is not seen.
    ActivityManager.updateStatus(
        activityId,
        ActivityStatus.FAILED
    )
}
