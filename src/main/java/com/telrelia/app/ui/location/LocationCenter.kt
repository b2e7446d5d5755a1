/*
 * Picks the map center on the IO dispatcher in priority order. A valid saved point wins first.
 * Otherwise it uses the first finite last-known fix from an enabled provider, and otherwise the
 * fixed default.
 */
package com.telrelia.app.ui.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** WebView map center: selected point first, then last known device location, then Beijing fallback. */
private const val DEFAULT_LAT = 39.9042
private const val DEFAULT_LNG = 116.4074

@SuppressLint("MissingPermission")
suspend fun resolvePickerCenter(
    context: Context,
    savedLat: Double?,
    savedLng: Double?,
): Pair<Double, Double> =
    withContext(Dispatchers.IO) {
        // Both values must be finite and in range, or the whole pair is dropped. For example,
        // (91.0, 10.0) falls through to the device lookup.
        savedLat?.takeIf { it.isFinite() && it in -90.0..90.0 }?.let { lat ->
            savedLng?.takeIf { it.isFinite() && it in -180.0..180.0 }?.let { lng ->
                return@withContext lat to lng
            }
        }

        if (hasLocationPermission(context)) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
            )
            // Providers are tried as GPS, then network, then passive. The first usable fix wins,
            // even if a later provider holds a newer one.
            for (provider in providers) {
                if (!lm.isProviderEnabled(provider)) continue
                // A throwing lookup, such as a SecurityException when permission is revoked, is
                // treated as no fix, and the loop moves on.
                val loc = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                if (loc != null &&
                    loc.latitude.isFinite() &&
                    loc.longitude.isFinite()
                ) {
                    return@withContext loc.latitude to loc.longitude
                }
            }
        }

        DEFAULT_LAT to DEFAULT_LNG
    }
