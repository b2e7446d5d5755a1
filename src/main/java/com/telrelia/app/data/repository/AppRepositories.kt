/*
 * App-wide region selection made in the region picker: the chosen province, city and the display
 * name for the nationwide option, each stored in the app_prefs DataStore. A blank value removes the
 * stored one.
 */
package com.telrelia.app.data.repository

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.telrelia.app.data.local.appPrefsStore

object AppRepositories {
    private val selectedProvinceKey = stringPreferencesKey("selected_province")
    private val selectedCityKey = stringPreferencesKey("selected_city")
    private val selectedNationalDisplayNameKey = stringPreferencesKey("selected_national_display_name")

    suspend fun setSelectedProvince(context: Context, name: String) = save(context, selectedProvinceKey, name)

    suspend fun setSelectedCity(context: Context, name: String) = save(context, selectedCityKey, name)

    suspend fun setSelectedNationalDisplayName(context: Context, name: String) =
        save(context, selectedNationalDisplayNameKey, name)

    private suspend fun save(
        context: Context,
        key: androidx.datastore.preferences.core.Preferences.Key<String>,
        value: String,
    ) {
        val trimmed = value.trim()
        context.applicationContext.appPrefsStore.edit { prefs ->
            if (trimmed.isEmpty()) prefs.remove(key) else prefs[key] = trimmed
        }
    }
}
