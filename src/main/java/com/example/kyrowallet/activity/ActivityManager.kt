/*
 * Keeps the wallet's activity history in memory, newest first, and writes the whole list back
 * through ActivityStorage after every change. init must run first, because it loads the saved list
 * and sets the context that each save needs. Entries are looked up by txHash as their id, so after
 * updateTxHash an entry is found only by its new hash.
 */
package com.example.kyrowallet.activity

import android.content.Context
import android.util.Log
import com.example.kyrowallet.storage.ActivityStorage

object ActivityManager {

    private var list: MutableList<ActivityItem> =
        mutableListOf()

    /**
     * Set only in init; any add or update before init throws because this property is
     * uninitialized.
     */
    private lateinit var appContext: Context

    fun init(ctx: Context) {

        appContext =
            ctx.applicationContext

        list =
            ActivityStorage
                .load(appContext)
                .toMutableList()
    }

    /**
     * Returns the backing list itself, so callers see later additions and updates.
     */
    fun getAll(): List<ActivityItem> = list

    fun add(item: ActivityItem) {

        // Inserting at index 0 keeps the newest entry at the front.
        list.add(0, item)

        ActivityStorage.save(
            appContext,
            list
        )
    }

    fun updateStatus(
        activityId: String,
        status: ActivityStatus
    ) {

        Log.d(
            "HISTORY",
            "UPDATE REQUEST id=$activityId status=$status"
        )

        // Only the first entry with this hash changes, and entries with a null txHash never match;
        // with no match, nothing changes and nothing is saved.
        val index = list.indexOfFirst {
            it.txHash == activityId
        }

        Log.d(
            "HISTORY",
            "FOUND INDEX=$index"
        )

        if (index != -1) {

            val item = list[index]

            list[index] =
                item.copy(
                    status = status
                )

            ActivityStorage.save(
                appContext,
                list
            )
        }
    }

    fun updateTxHash(
        activityId: String,
        txHash: String
    ) {

        Log.d(
            "HISTORY",
            "updateTxHash OLD=$activityId NEW=$txHash"
        )

        val index = list.indexOfFirst {
            it.txHash == activityId
        }

        Log.d(
            "HISTORY",
            "FOUND INDEX=$index"
        )

        if (index != -1) {

            val item = list[index]

            // A new hash always resets the status to PENDING.
            list[index] =
                item.copy(
                    txHash = txHash,
                    status = ActivityStatus.PENDING
                )

            Log.d(
                "HISTORY",
                "UPDATED ITEM=${list[index]}"
            )

            ActivityStorage.save(
                appContext,
                list
            )
        }
    }

    fun updateError(
        activityId: String,
        error: String
    ) {

        val index = list.indexOfFirst {
            it.txHash == activityId
        }

        if (index != -1) {

            val item = list[index]

            list[index] =
                item.copy(
                    errorMessage = error,
                    status = ActivityStatus.FAILED
                )

            ActivityStorage.save(
                appContext,
                list
            )
        }
    }
}
