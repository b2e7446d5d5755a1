/*
 * Splits free-text Chinese addresses and map picks into province, city and district parts, builds
 * display strings from them, and resolves a numeric city code by name. parseRegionFromAddress
 * feeds enrichPickedLocation, and buildRegionLabel feeds formatCompanyAddress.
 * stripCompanyRegionPrefix removes those same prefixes again. reverseGeocodeFirst wraps the
 * platform Geocoder to get a single result. resolveCityCodeByName tries a caller-supplied search
 * in a fixed order and returns the first positive code it finds.
 */
package com.telrelia.app.ui.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.telrelia.app.data.api.RegionItem
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.IOException
import java.util.Locale

/** 直辖市：省级名称统一用「市」结尾 */
private val MUNICIPALITY_PROVINCES = setOf("北京市", "天津市", "上海市", "重庆市")

fun formatPickDisplayAddress(poiName: String, poiAddress: String): String {
    val name = poiName.trim()
    val address = poiAddress.trim()
    if (address.isBlank()) return name
    if (name.isBlank()) return address
    // Containment avoids duplication: name "A" with address "xA" yields "xA", while two unrelated
    // strings join as address followed by name.
    if (address.contains(name)) return address
    if (name.contains(address)) return name
    return address + name
}

fun parseRegionFromAddress(address: String): ParsedAddressRegion {
    val text = address.trim()
    if (text.isBlank()) {
        return ParsedAddressRegion()
    }
    // Municipalities are tried first because their names carry no 省 suffix; "北京市朝阳区某路" yields
    // province and city "北京市" and district "朝阳区", with the lazy optional group stopping at the
    // first 区 or 县.
    for (mun in listOf("北京", "上海", "天津", "重庆")) {
        val m = Regex("^(${mun}市)(.+?(?:区|县))?").find(text)
        if (m != null) {
            val city = m.groupValues.getOrNull(1).orEmpty()
            return ParsedAddressRegion(
                province = city,
                city = city,
                district = m.groupValues.getOrNull(2).orEmpty().trim(),
            )
        }
    }
    // Province must start the text, and a failed match leaves every field empty; each lazy group
    // takes the shortest run ending in its suffix, and the district part may be missing.
    val prov = Regex("^(.+?(?:省|自治区|特别行政区))(.+?(?:市|自治州|地区|盟))(.+?(?:区|县|市|旗|新区|开发区))?").find(text)
        ?: return ParsedAddressRegion()
    return ParsedAddressRegion(
        province = prov.groupValues.getOrNull(1).orEmpty().trim(),
        city = prov.groupValues.getOrNull(2).orEmpty().trim(),
        district = prov.groupValues.getOrNull(3).orEmpty().trim(),
    )
}

fun enrichPickedLocation(pick: PickedLocation): PickedLocation {
    val parsed = parseRegionFromAddress(pick.address)
    // Only blank fields are filled from parsing, so values already on the pick always win.
    return pick.copy(
        province = pick.province.ifBlank { parsed.province },
        city = pick.city.ifBlank { parsed.city },
        district = pick.district.ifBlank { parsed.district },
    )
}

/** 返回省市区名称拼接，如「北京市朝阳区」（跳过空值与已包含的部分） */
fun buildRegionLabel(parts: List<String?>): String {
    val sb = StringBuilder()
    for (part in parts) {
        val t = part?.trim().orEmpty()
        // Parts already contained in the label are skipped, so ["北京市", "北京市", "朝阳区"] gives
        // "北京市朝阳区".
        if (t.isNotBlank() && !sb.contains(t)) {
            sb.append(t)
        }
    }
    return sb.toString()
}

/** 详细地址前拼接省市区前缀（已以该前缀开头时不重复拼接） */
fun formatCompanyAddress(detail: String, regionParts: List<String?>): String {
    val detailTxt = detail.trim()
    val regionLabel = buildRegionLabel(regionParts)
    if (regionLabel.isBlank()) return detailTxt
    if (detailTxt.isBlank()) return regionLabel
    // Returns the detail unchanged when it already starts with the label, so the prefix is never
    // added twice.
    if (detailTxt.startsWith(regionLabel)) return detailTxt
    return regionLabel + detailTxt
}

fun stripCompanyRegionPrefix(full: String, province: String, city: String, district: String): String {
    var s = full.trim()
    // Strips province, then city, then district, each only if the remaining text still starts with
    // it, trimming spaces and commas after each removal.
    for (p in listOf(province, city, district).filter { it.isNotBlank() }) {
        val name = p.trim()
        if (name.isNotBlank() && s.startsWith(name)) s = s.removePrefix(name).trimStart(' ', ',', '，')
    }
    return s
}

@Throws(IOException::class)
suspend fun reverseGeocodeFirst(context: Context, latitude: Double, longitude: Double): Address? {
    if (!Geocoder.isPresent()) return null
    val geocoder = Geocoder(context, Locale.CHINA)
    // Below API 33 the synchronous call runs on the calling thread and may throw IOException; from
    // API 33 the listener form is bridged into a suspension.
    val list: List<Address> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        @Suppress("DEPRECATION")
        geocoder.getFromLocation(latitude, longitude, 1).orEmpty()
    } else {
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocation(latitude, longitude, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    cont.resume(addresses)
                }

                override fun onError(errorMessage: String?) {
                    // Errors resume with an empty list, so the function returns null instead of
                    // throwing.
                    cont.resume(emptyList())
                }
            })
        }
    }
    return list.firstOrNull()
}

/** 直辖市：返回带「市」的省级名称，非直辖市返回 null */
private fun asMunicipality(v: String?): String? {
    val n = v?.trim().orEmpty()
    if (n.isBlank()) return null
    // Accepts "上海" or "上海市" and always returns the 市 form.
    return MUNICIPALITY_PROVINCES.firstOrNull { it == n || it == n + "市" }
}

/**
 * Codes of zero or below are ignored.
 */
private fun codeAtLevel(items: List<RegionItem>, level: Int): Long? =
    items.firstOrNull { it.level == level && it.code > 0 }?.code

private suspend fun resolveCityCodeByNameLookup(
    search: suspend (String) -> List<RegionItem>,
    keyword: String,
): List<RegionItem> {
    if (keyword.isBlank()) return emptyList()
    // Search failures become an empty list so the caller moves on to its next fallback.
    return runCatching { search(keyword) }.getOrDefault(emptyList())
}

/** 按名称解析城市编码：直辖市优先取省级（level=1），其后依次按市、省、区名称查询 */
suspend fun resolveCityCodeByName(
    province: String?,
    city: String?,
    district: String?,
    search: suspend (String) -> List<RegionItem>,
): Long? {
    val provinceTxt = province?.trim().orEmpty()
    val cityTxt = city?.trim().orEmpty()
    val districtTxt = district?.trim().orEmpty()

    (asMunicipality(provinceTxt) ?: asMunicipality(cityTxt))?.let { munKey ->
        codeAtLevel(runCatching { search(munKey) }.getOrNull().orEmpty(), 1)?.let { return it }
    }

    if (cityTxt.isNotBlank()) {
        codeAtLevel(resolveCityCodeByNameLookup(search, cityTxt), 2)?.let { return it }
    }

    if (provinceTxt.isNotBlank()) {
        // Province and district lookups prefer a level-2 code and fall back to level 1.
        val items = resolveCityCodeByNameLookup(search, provinceTxt)
        codeAtLevel(items, 2)?.let { return it }
        codeAtLevel(items, 1)?.let { return it }
    }

    if (districtTxt.isNotBlank()) {
        val items = resolveCityCodeByNameLookup(search, districtTxt)
        codeAtLevel(items, 2)?.let { return it }
        codeAtLevel(items, 1)?.let { return it }
    }

    // Null only when every step found no positive code.
    return null
}
