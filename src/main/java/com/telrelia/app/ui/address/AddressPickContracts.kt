/*
 * Hands a chosen address back through SavedStateHandle: setPickedAddress writes snapshot, id and
 * coordinates and then sets READY, and consumePickedAddress reads them once, clearing READY so a
 * result is delivered only once.
 */
package com.telrelia.app.ui.address

import androidx.lifecycle.SavedStateHandle

import com.telrelia.app.data.api.UserAddressData

fun SavedStateHandle.setPickedAddress(item: UserAddressData) {
    this[AddressPickResultKeys.SNAPSHOT] = item.snapshot
    this[AddressPickResultKeys.ADDRESS_ID] = item.address_id
    this[AddressPickResultKeys.LAT] = item.latitude
    this[AddressPickResultKeys.LNG] = item.longitude
    this[AddressPickResultKeys.READY] = true
}

fun SavedStateHandle.consumePickedAddress(): PickedAddressResult? {
    // Anything other than a stored true, including a missing key, means there is no result.
    if (this.get<Any>(AddressPickResultKeys.READY) != true) return null
    val snapshot = this.get<String>(AddressPickResultKeys.SNAPSHOT).orEmpty().trim()
    val addressId = this.get<Long>(AddressPickResultKeys.ADDRESS_ID) ?: 0L
    val lat = savedCoord(AddressPickResultKeys.LAT)
    val lng = savedCoord(AddressPickResultKeys.LNG)
    // READY is cleared before the snapshot check, so an empty snapshot still consumes the result
    // and returns null.
    this[AddressPickResultKeys.READY] = false
    if (snapshot.isEmpty()) return null
    return PickedAddressResult(addressId = addressId, snapshot = snapshot, latitude = lat, longitude = lng)
}

/** [SavedStateHandle] 可能将经纬度存成 Double / Float / 数字后再读出时类型不一致，统一转换。 */
private fun SavedStateHandle.savedCoord(key: String): Double? {
    val v: Double? =
        when (val raw = this.get<Any>(key)) {
            is Double -> raw
            is Float -> raw.toDouble()
            is Int -> raw.toDouble()
            is Long -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            is Number -> raw.toDouble()
            else -> null
        }
    // NaN or infinite values are returned as null.
    return v?.takeIf { it.isFinite() }
}
