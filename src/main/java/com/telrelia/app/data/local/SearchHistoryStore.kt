/*
 * Keeps two separate lists of recent search words, a general one and an order one, each stored as
 * a JSON array string under its own key in one preferences DataStore. The flows decode these lists
 * for readers. add and addOrder rewrite a list inside an edit transaction. clear and clearOrder
 * remove the key, so readers then see an empty list.
 */
package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class SearchHistoryStore(private val context: Context) {

  private val historyKey = stringPreferencesKey("history_json")
  private val orderHistoryKey = stringPreferencesKey("order_history_json")
  private val json = Json { ignoreUnknownKeys = true }

  private val maxSize = 12

  val historyFlow: Flow<List<String>> = historyFlow(historyKey)
  val orderHistoryFlow: Flow<List<String>> = historyFlow(orderHistoryKey)

  suspend fun add(word: String) {
    addTo(historyKey, word)
  }

  suspend fun addOrder(word: String) {
    addTo(orderHistoryKey, word)
  }

  suspend fun clear() {
    clearKey(historyKey)
  }

  suspend fun clearOrder() {
    clearKey(orderHistoryKey)
  }

  private fun historyFlow(key: Preferences.Key<String>): Flow<List<String>> =
    context.searchHistoryStore.data.map { prefs ->
      val raw = prefs[key] ?: ""
      // A missing, blank or undecodable value gives an empty list instead of an error, so a
      // corrupt entry never breaks the flow.
      if (raw.isBlank()) emptyList() else runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())
    }

  private suspend fun addTo(key: Preferences.Key<String>, word: String) {
    val trimmed = word.trim()
    // Blank input is ignored, and surrounding whitespace is stripped, so "abc " and "abc" count as
    // the same entry.
    if (trimmed.isBlank()) return

    context.searchHistoryStore.edit { prefs ->
      val raw = prefs[key] ?: ""
      // If decoding fails inside the edit, the list falls back to empty, so this write replaces an
      // unreadable value with a fresh one-word list.
      val current = runCatching {
        json.decodeFromString(ListSerializer(String.serializer()), raw.ifBlank { "[]" })
      }.getOrDefault(emptyList())

      // Most recent entry first, without duplicates, capped at maxSize.
      val next = buildList {
        add(trimmed)
        // Example: with 12 stored words that include "b", adding "b" moves it to the front and
        // keeps the 11 others. Adding a new word keeps 11 old ones and drops the oldest.
        current.filter { it != trimmed }.take(maxSize - 1).forEach { add(it) }
      }

      prefs[key] = json.encodeToString(ListSerializer(String.serializer()), next)
    }
  }

  private suspend fun clearKey(key: Preferences.Key<String>) {
    context.searchHistoryStore.edit { prefs ->
      prefs.remove(key)
    }
  }
}
