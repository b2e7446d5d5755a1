/*
 * Passes a picked location between screens through a SavedStateHandle, and builds the picker page
 * URL. Writing stores every field and then raises READY. Consuming reads the fields and lowers
 * READY, so each result is delivered once. Invalid URL coordinates fall back to the fixed default
 * center.
 */
package com.telrelia.app.ui.location

import androidx.lifecycle.SavedStateHandle

private const val DEFAULT_PICKER_LAT = 39.9042
private const val DEFAULT_PICKER_LNG = 116.4074

const val LOC_PICKER_REFERER = "telrelia"

const val LOC_PICKER_REFERER_URL = "https://www.mapclient.example/"

fun SavedStateHandle.setPickedLocation(picked: PickedLocation) {
    this[LocationPickerResultKeys.LAT] = picked.latitude
    this[LocationPickerResultKeys.LNG] = picked.longitude
    this[LocationPickerResultKeys.ADDRESS] = picked.address
    this[LocationPickerResultKeys.PROVINCE] = picked.province
    this[LocationPickerResultKeys.CITY] = picked.city
    this[LocationPickerResultKeys.DISTRICT] = picked.district
    this[LocationPickerResultKeys.READY] = true
}

fun SavedStateHandle.consumePickedLocation(): PickedLocation? {
    // Returns null unless a fresh result is flagged. A repeat call after consuming also returns
    // null.
    if (get<Any?>(LocationPickerResultKeys.READY) != true) return null
    val lat = savedNumber(LocationPickerResultKeys.LAT) ?: return null
    val lng = savedNumber(LocationPickerResultKeys.LNG) ?: return null
    val address = get<String>(LocationPickerResultKeys.ADDRESS) ?: ""
    // The flag is lowered only after both coordinates parse. A missing latitude returns early and
    // leaves READY set.
    this[LocationPickerResultKeys.READY] = false
    return PickedLocation(
        latitude = lat,
        longitude = lng,
        address = address,
        province = get<String>(LocationPickerResultKeys.PROVINCE) ?: "",
        city = get<String>(LocationPickerResultKeys.CITY) ?: "",
        district = get<String>(LocationPickerResultKeys.DISTRICT) ?: "",
    )
}

/**
 * Accepts any numeric type or numeric text, so "31.2" gives 31.2. Any other value gives null.
 */
private fun SavedStateHandle.savedNumber(key: String): Double? = when (val v = get<Any?>(key)) {
    is Double -> v
    is Float -> v.toDouble()
    is Int -> v.toDouble()
    is Long -> v.toDouble()
    is String -> v.toDoubleOrNull()
    is Number -> v.toDouble()
    else -> null
}

fun buildTencentLocPickerUrl(mapKey: String, latitude: Double, longitude: Double): String {
    val key = mapKey.trim()
    val lat = latitude.takeIf { it.isFinite() && it in -90.0..90.0 } ?: DEFAULT_PICKER_LAT
    val lng = longitude.takeIf { it.isFinite() && it in -180.0..180.0 } ?: DEFAULT_PICKER_LNG
    return "https://apis.map.qq.com/tools/locpicker?search=1&type=1&key=$key" +
        "&referer=${LOC_PICKER_REFERER}&coordtype=5&coord=$lat,$lng"
}
