/*
 * Reads the device's last known position and turns it into a province and city. getDeviceLocation
 * checks permission, then on the IO dispatcher takes the newest cached fix from the GPS, network
 * or passive provider, in that order. It reverse-geocodes that fix and fills the region from the
 * parsed address line, using the geocoder's own fields as fallbacks. getCurrentCity and
 * getDisplayText build a short city label from that result.
 */
package com.telrelia.app.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.telrelia.app.ui.location.parseRegionFromAddress
import com.telrelia.app.ui.location.reverseGeocodeFirst
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LocationHelper {

    fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Returns the city, falling back to the province. It returns null when there is no permission,
     * no fix, or no region.
     */
    suspend fun getCurrentCity(context: Context): String? {
        val device = getDeviceLocation(context)
        if (device?.city?.isNotBlank() == true) return device.city
        return getDeviceLocation(context)?.province?.takeIf { it.isNotBlank() }
    }

    /**
     * 读取最近一次定位，并反向地理编码出省、市。
     */
    suspend fun getDeviceLocation(context: Context): DeviceLocationSnapshot? {
        // Without fine or coarse permission, returns null before touching LocationManager.
        if (!hasLocationPermission(context)) return null
        return withContext(Dispatchers.IO) {
            val location = lastKnownLocation(context) ?: return@withContext null
            val lat = location.latitude
            val lng = location.longitude
            // A fix with NaN or infinite coordinates is treated as no fix.
            if (!lat.isFinite() || !lng.isFinite()) return@withContext null
            // Geocoding failures become a null address, so the snapshot still carries coordinates
            // with empty region fields.
            val addr = runCatching {
                reverseGeocodeFirst(context, lat, lng)
            }.getOrNull()
            val line = addr?.getAddressLine(0)?.trim().orEmpty()
            val parsed = parseRegionFromAddress(line)
            val province = parsed.province.ifBlank { addr?.adminArea?.trim().orEmpty() }
            // City comes from the parsed line first, then locality, then subAdminArea, and finally
            // the province.
            val city = parsed.city.ifBlank {
                addr?.locality?.trim()?.takeIf { it.isNotBlank() }
                    ?: addr?.subAdminArea?.trim().orEmpty()
            }
            DeviceLocationSnapshot(
                latitude = lat,
                longitude = lng,
                province = province,
                city = city.ifBlank { province },
            )
        }
    }

    /**
     * Blank input gives "同城". A trailing "市" is dropped only when more remains, so "杭州市" becomes
     * "杭州" and "市" stays as it is.
     */
    fun getDisplayText(city: String?): String {
        if (city.isNullOrBlank()) return "同城"
        return if (city.endsWith("市") && city.length > 1) city.dropLast(1) else city
    }

    private fun lastKnownLocation(context: Context): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Any exception from the providers, including a permission denial, yields null.
        return try {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        } catch (e: Exception) {
            null
        }
    }
}
