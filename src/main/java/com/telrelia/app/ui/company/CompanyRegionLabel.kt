/*
 * Builds a short region label from optional province and city names.
 */
package com.telrelia.app.ui.company

/** 企业介绍页：省份+城市展示，去掉「市/省」后缀，避免重复堆叠。 */
internal fun formatCompanyRegionLabel(
    province: String?,
    city: String?,
): String {
    val prov = regionDisplayName(province)
    val cityName = regionDisplayName(city)
    return when {
        prov.isBlank() -> cityName
        cityName.isBlank() -> prov
        // When one name begins with the other, as with 北京市 given for both, only the city shows.
        cityName.startsWith(prov) -> cityName
        prov.startsWith(cityName) -> cityName
        else -> "$prov $cityName"
    }
}

private fun regionDisplayName(raw: String?): String {
    val value = raw?.trim().orEmpty()
    // Single characters are kept whole, so stripping never leaves an empty name.
    if (value.length <= 1) return value
    return when (value.last()) {
        '市', '省' -> value.dropLast(1)
        else -> value
    }
}
