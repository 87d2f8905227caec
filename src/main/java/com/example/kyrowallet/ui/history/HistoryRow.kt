/*
 * Declares an empty class with no properties, methods or constructor parameters.
 */
package com.example.kyrowallet.ui.history

class HistoryRow
