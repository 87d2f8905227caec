/*
 * Stores the wallet list as one JSON string under a single key in private shared preferences.
 * Every change loads the full list, edits a copy and writes it all back. Add, update and delete
 * all match wallets by id.
 */
package com.example.kyrowallet.storage

import android.content.Context
import com.example.kyrowallet.data.StoredWallet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object WalletStorage {

    private const val PREFS = "kyro_wallet"
    private const val KEY = "wallets"

    private val gson = Gson()

    // ---------------- SAVE ----------------
    fun save(context: Context, list: List<StoredWallet>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = gson.toJson(list)
        // apply writes to disk in the background, but the in-memory preferences update at once, so
        // a load straight after sees the new list.
        prefs.edit().putString(KEY, json).apply()
    }

    // ---------------- LOAD ----------------
    fun load(context: Context): List<StoredWallet> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(KEY, null)

        // A missing key or an empty string both mean no wallets have been saved yet.
        if (json.isNullOrEmpty()) return emptyList()

        val type = object : TypeToken<List<StoredWallet>>() {}.type
        val wallets: List<StoredWallet> = gson.fromJson(json, type) ?: emptyList()

        wallets.forEach { wallet ->
        }

        return wallets
    }

    // ---------------- ADD OR REPLACE ----------------
    fun addWallet(context: Context, wallet: StoredWallet) {
        val wallets = load(context).toMutableList()

        val index = wallets.indexOfFirst { it.id == wallet.id }
        if (index != -1) {
            wallets[index] = wallet
        } else {
            wallets.add(wallet)
        }

        save(context, wallets)
    }

    // ---------------- DELETE ----------------
    fun deleteWallet(context: Context, walletId: String) {
        val wallets = load(context).toMutableList()
        // Removes every wallet with that id. An unknown id leaves the list unchanged, but it is
        // still written back.
        val updated = wallets.filterNot { it.id == walletId }
        save(context, updated)
    }

    // ---------------- UPDATE ----------------
    fun updateWallet(context: Context, updatedWallet: StoredWallet) {
        val wallets = load(context).toMutableList()
        val index = wallets.indexOfFirst { it.id == updatedWallet.id }
        // With the fallback below, this acts like addWallet: an id not yet stored is appended at
        // the end.
        if (index != -1) {
            wallets[index] = updatedWallet
            save(context, wallets)
        } else {
            // fallback: add if not found
            wallets.add(updatedWallet)
            save(context, wallets)
        }
    }
}
