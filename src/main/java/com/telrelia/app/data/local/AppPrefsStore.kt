/*
 * Persists a push-privacy acceptance flag and a chosen location city in the app_prefs DataStore.
 * Reads take one snapshot via first() instead of observing changes, and writes go through edit,
 * which applies each change atomically.
 */
package com.telrelia.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class AppPrefsStore(private val context: Context) {
    private val pushPrivacyAcceptedKey = booleanPreferencesKey("push_privacy_accepted")
    private val locationCityNameKey = stringPreferencesKey("location_city_name")
    private val locationCityCodeKey = longPreferencesKey("location_city_code")

    suspend fun isPushPrivacyAccepted(): Boolean {
        val preferences = context.appPrefsStore.data.first()
        // A missing key yields null, so this reads false until setPushPrivacyAccepted has run, and
        // nothing here ever clears it.
        return preferences[pushPrivacyAcceptedKey] == true
    }

    suspend fun setPushPrivacyAccepted() {
        context.appPrefsStore.edit { prefs ->
            prefs[pushPrivacyAcceptedKey] = true
        }
    }

    suspend fun getLocationCity(): StoredLocationCity? {
        val preferences = context.appPrefsStore.data.first()
        val name = preferences[locationCityNameKey].orEmpty().trim()
        // The name marks whether a city is saved: a blank or absent name returns null even if a
        // code is stored.
        if (name.isEmpty()) return null
        // Zero or negative codes come back as null, so a stored 0 gives StoredLocationCity(name,
        // null).
        val code = preferences[locationCityCodeKey]?.takeIf { it > 0L }
        return StoredLocationCity(name, code)
    }

    suspend fun setLocationCity(name: String, code: Long?) {
        val normalizedName = name.trim()
        context.appPrefsStore.edit { prefs ->
            if (normalizedName.isEmpty()) {
                // A blank name clears both keys together, so a code never outlives its city name.
                prefs.remove(locationCityNameKey)
                prefs.remove(locationCityCodeKey)
            } else {
                prefs[locationCityNameKey] = normalizedName
                // Only positive codes are stored; anything else clears the saved code
                val positiveCode = code?.takeIf { it > 0L }
                if (positiveCode != null) {
                    prefs[locationCityCodeKey] = positiveCode
                } else {
                    prefs.remove(locationCityCodeKey)
                }
            }
        }
    }
}
