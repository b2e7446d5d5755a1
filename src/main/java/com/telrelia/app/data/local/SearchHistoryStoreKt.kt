/*
 * Declares one preferences DataStore on Context, named through EnvStorage.dataStoreName and shared
 * by both history lists in SearchHistoryStore.
 */
@file:JvmName("SearchHistoryStoreKt")

package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage

internal val Context.searchHistoryStore: DataStore<Preferences> by preferencesDataStore(name = EnvStorage.dataStoreName("search_history"))
