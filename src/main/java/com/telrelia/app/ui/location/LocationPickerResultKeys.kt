/*
 * Key names shared by the writer and reader of the picker result. Both sides must use these same
 * constants.
 */
package com.telrelia.app.ui.location

object LocationPickerResultKeys {
    const val LAT = "location_picker_lat"
    const val LNG = "location_picker_lng"
    const val ADDRESS = "location_picker_address"
    const val PROVINCE = "location_picker_province"
    const val CITY = "location_picker_city"
    const val DISTRICT = "location_picker_district"
    const val READY = "location_picker_ready"
}
