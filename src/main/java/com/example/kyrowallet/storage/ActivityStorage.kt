/*
 * Keeps the activity history as one JSON array in an app-private file and rewrites the whole file
 * on each change. Callers hold the list returned by load or add and pass it back in. Entries stay
 * newest first because add inserts at index 0.
 */
package com.example.kyrowallet.storage

import android.content.Context
import com.example.kyrowallet.activity.ActivityItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ActivityStorage {

    private const val FILE_NAME = "activity_history.json"
    private val gson = Gson()

    // 🔹 Load full history
    fun load(context: Context): MutableList<ActivityItem> {
        // A missing file on first run, unreadable JSON or a null parse all return an empty list
        // instead of throwing.
        return try {

            val file = context.openFileInput(FILE_NAME)
            val json = file.bufferedReader().use { it.readText() }

            val type = object : TypeToken<MutableList<ActivityItem>>() {}.type

            gson.fromJson(json, type) ?: mutableListOf()

        } catch (e: Exception) {
            e.printStackTrace()
            mutableListOf()
        }
    }

    // 🔹 Save full history
    fun save(context: Context, list: List<ActivityItem>) {

        try {

            val json = gson.toJson(list)

            context.openFileOutput(
                FILE_NAME,
                Context.MODE_PRIVATE
            ).use {
                it.write(json.toByteArray())
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // 🔹 Add new activity
    fun add(
        context: Context,
        item: ActivityItem,
        currentList: List<ActivityItem>
    ): MutableList<ActivityItem> {

        val newList = currentList.toMutableList()

        newList.add(0, item) // newest first

        save(context, newList)

        return newList
    }

    // 🔹 Update existing activity (by timestamp)
    fun update(
        context: Context,
        updated: ActivityItem,
        list: MutableList<ActivityItem>
    ) {

        // Timestamp acts as the key, so only the first matching entry is replaced. The caller's
        // list is changed in place before it is saved.
        val index = list.indexOfFirst {
            it.timestamp == updated.timestamp
        }

        if (index != -1) {
            list[index] = updated
            save(context, list)
        }

    }

}
