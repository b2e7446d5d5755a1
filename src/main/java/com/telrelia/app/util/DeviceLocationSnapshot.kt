/*
 * Coordinates plus reverse-geocoded province and city; both are empty strings when unresolved.
 */
package com.telrelia.app.util

data class DeviceLocationSnapshot(
    val latitude: Double,
    val longitude: Double,
    val province: String = "",
    val city: String = "",
)
