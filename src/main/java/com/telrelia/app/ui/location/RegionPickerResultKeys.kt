/*
 * Holds the SavedStateHandle keys shared by the region picker's writer and readers; READY tells
 * whether the other four values are a fresh, unconsumed result.
 */
package com.telrelia.app.ui.location

// ── 省/市选点页回传键（SavedStateHandle）────────────────────

object RegionPickerResultKeys {
    const val PROVINCE_CODE = "region_picker_province_code"
    const val PROVINCE_NAME = "region_picker_province_name"
    const val CITY_CODE = "region_picker_city_code"
    const val CITY_NAME = "region_picker_city_name"
    const val READY = "region_picker_ready"
}
