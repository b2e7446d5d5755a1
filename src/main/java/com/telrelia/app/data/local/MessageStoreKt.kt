/*
 * Attaches the app_messages preferences DataStore to Context as messageStore, visible only within
 * this module.
 */
@file:JvmName("MessageStoreKt")

package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import com.telrelia.app.config.EnvStorage

internal val Context.messageStore by preferencesDataStore(name = EnvStorage.dataStoreName("app_messages"))
