/*
 * Passes a province/city pick from the picker screen back to its caller through a
 * SavedStateHandle. setPickedRegion writes the four values under the shared keys and raises the
 * READY flag, and a consume function then reads them once and lowers the flag. consumePickedRegion
 * rejects a blank city name, while consumePickedRegionOrClear returns whatever was stored. Codes
 * are read back through savedLong, which accepts several numeric types. The remaining functions
 * build a display label and compare region names.
 */
package com.telrelia.app.ui.location

import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.util.LocationHelper

/** 写入地区回传并置 READY。 */
fun SavedStateHandle.setPickedRegion(picked: PickedRegion) {
    set(RegionPickerResultKeys.PROVINCE_CODE, picked.provinceCode)
    set(RegionPickerResultKeys.PROVINCE_NAME, picked.provinceName)
    set(RegionPickerResultKeys.CITY_CODE, picked.cityCode)
    set(RegionPickerResultKeys.CITY_NAME, picked.cityName)
    set(RegionPickerResultKeys.READY, true)
}

/** 消费一次地区回传；仅当市名有效时才视为成功。 */
fun SavedStateHandle.consumePickedRegion(): PickedRegion? {
    // Only READY == true counts as a pending result; if the flag is absent or false, nothing is
    // read or cleared.
    if (get<Boolean>(RegionPickerResultKeys.READY) != true) return null
    val cityName = get<String>(RegionPickerResultKeys.CITY_NAME).orEmpty().trim()
    // A blank city still clears READY, so the unusable result is dropped instead of being returned
    // again on the next read.
    if (cityName.isBlank()) {
        set(RegionPickerResultKeys.READY, false)
        return null
    }
    set(RegionPickerResultKeys.READY, false)
    return PickedRegion(
        provinceCode = savedLong(RegionPickerResultKeys.PROVINCE_CODE),
        provinceName = get<String>(RegionPickerResultKeys.PROVINCE_NAME).orEmpty(),
        cityCode = savedLong(RegionPickerResultKeys.CITY_CODE),
        cityName = cityName,
    )
}

/** 消费一次地区回传并清空 READY；不校验市名。 */
fun SavedStateHandle.consumePickedRegionOrClear(): PickedRegion? {
    if (get<Boolean>(RegionPickerResultKeys.READY) != true) return null
    val fallback = PickedRegion(
        provinceCode = savedLong(RegionPickerResultKeys.PROVINCE_CODE),
        provinceName = get<String>(RegionPickerResultKeys.PROVINCE_NAME).orEmpty(),
        cityCode = savedLong(RegionPickerResultKeys.CITY_CODE),
        cityName = get<String>(RegionPickerResultKeys.CITY_NAME).orEmpty().trim(),
    )
    set(RegionPickerResultKeys.READY, false)
    return fallback
}

/** 读取保存的 code，兼容 Long/Int/String/Number，非正数视为无效。 */
private fun SavedStateHandle.savedLong(key: String): Long? {
    // Zero, negative or unparsable values map to null; for example, a stored 0 or "abc" gives
    // null, and "12" gives 12.
    val raw = get<Any>(key) ?: return null
    return when (raw) {
        is Long -> raw.takeIf { it > 0L }
        is Int -> raw.toLong().takeIf { it > 0L }
        is String -> raw.toLongOrNull()?.takeIf { it > 0L }
        is Number -> raw.toLong().takeIf { it > 0L }
        else -> null
    }
}

/** 列表与回显统一：有市时输出「省 市」，否则省。 */
fun formatRegionLabel(provinceName: String, cityName: String): String {
    val p = provinceName.trim()
    val c = cityName.trim()
    if (c.isBlank()) {
        return LocationHelper.getDisplayText(p).takeIf { it.isNotEmpty() } ?: return ""
    }
    // When the province is missing or equal to the city, the city's display text is used alone.
    if (p.isBlank() || p == c) {
        return LocationHelper.getDisplayText(c)
    }
    val pd = LocationHelper.getDisplayText(p)
    val cd = LocationHelper.getDisplayText(c)
    // If one display name is a prefix of the other, only the city's is shown so the province text
    // is not repeated; otherwise the two are joined with a space.
    if (cd.startsWith(pd) || pd.startsWith(cd)) {
        return cd
    }
    return "$pd $cd"
}

/** 行政区名称归一化，用于名称匹配 */
fun normalizeRegionName(name: String): String {
    var s = name.trim()
    val tokens = listOf("", "", "", "", "")
    for (token in tokens) {
        s = s.replace(token, "")
    }
    return s.trimEnd(*charArrayOf()).trim()
}

fun regionNameMatches(regionName: String, query: String): Boolean {
    val a = normalizeRegionName(regionName)
    val b = normalizeRegionName(query)
    if (a.isEmpty() || b.isEmpty()) return false
    // Matching is a prefix test in either direction on the normalized names, and it never matches
    // when either side is empty.
    return a == b || a.startsWith(b) || b.startsWith(a)
}
