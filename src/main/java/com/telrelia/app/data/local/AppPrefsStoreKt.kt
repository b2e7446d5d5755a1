/*
 * Attaches the app_prefs preferences DataStore to Context, and AppPrefsStore reads and writes
 * through it.
 */
@file:JvmName("AppPrefsStoreKt")

package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage

internal val Context.appPrefsStore by preferencesDataStore(name = EnvStorage.dataStoreName("app_prefs"))
