/*
 * Sorts items by Asset balance, largest first, by comparing b's balance against a's.
 */
package com.example.kyrowallet.ui.send

import com.example.kyrowallet.model.Asset
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class BalanceDescendingComparator<T> : Comparator<T> {
  override fun compare(a: T, b: T): Int = compareValues((b as Asset).balance, (a as Asset).balance)
}
