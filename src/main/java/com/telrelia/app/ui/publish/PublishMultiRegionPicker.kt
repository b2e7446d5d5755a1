/*
 * Shows a full-screen dialog for picking up to maxCount cities, grouped by province, from a
 * two-level region list fetched through PublishRepository. The province list is fetched when the
 * dialog opens. Each province's cities are fetched when that province becomes active, then cached
 * by province code so revisiting it does not fetch again. All edits go to a local draft that is
 * seeded from selected. Chips and tags change the draft through toggleCity or by filtering. Only
 * the confirm button passes the draft to onConfirm; cancel or dismiss leaves the caller's list
 * untouched.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.repository.PublishRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.AppToastHost
import com.telrelia.app.ui.location.PickedRegion
import com.telrelia.app.ui.mine.ProfileFooterButton
import com.telrelia.app.ui.mine.ProfileThemeGreen
import kotlin.coroutines.cancellation.CancellationException

/**
 * Entry point of the picker; callers control showing it with visible and get the result only
 * through onConfirm or onCancel.
 */
@Composable
fun PublishMultiRegionPicker(
    visible: Boolean,
    selected: List<PickedRegion>,
    maxCount: Int = 10,
    onCancel: () -> Unit,
    onConfirm: (List<PickedRegion>) -> Unit,
) {
    // Returning before any state is remembered means nothing below, including the loads, runs
    // while the picker is hidden.
    if (!visible) return
    val repository = remember { PublishRepository() }
    val provinces = remember { mutableStateOf<List<RegionItem>>(emptyList()) }
    val provinceLoading = remember { mutableStateOf(false) }
    // Maps a province code to its cities; a province with no sub-regions maps to a list holding
    // only itself.
    val cityCache = remember { mutableStateOf<Map<Long, List<RegionItem>>>(emptyMap()) }
    val cityLoading = remember { mutableStateOf(false) }
    // Index into provinces; 0 selects the first province once the list arrives.
    val activeProvinceIndex = remember { mutableIntStateOf(0) }
    // Kept apart from selected so edits stay local until confirm.
    val draft = remember { mutableStateOf<List<PickedRegion>>(emptyList()) }

    LaunchedEffect(visible) {
        if (!visible) return@LaunchedEffect
        // Seeding keeps only entries with a positive cityCode and a non-blank name, drops repeated
        // codes (the first one wins) and caps the result at maxCount. For example, codes [0, 5, 5,
        // 7] with maxCount 1 become [0→removed, 5, 5, 7] → [5, 7] → [5].
        draft.value = selected.filter { (it.cityCode ?: 0L) > 0L && it.cityName.isNotBlank() }.distinctBy { it.cityCode }.take(maxCount)
        // If provinces are already present, only the active index is reset and no fetch happens.
        if (provinces.value.isNotEmpty()) {
            activeProvinceIndex.intValue = 0
            return@LaunchedEffect
        }
        provinceLoading.value = true
        // A null parent asks for the top level. On failure the message, or a fixed fallback text,
        // is shown as a toast and provinces stays empty, which leads to the empty-state text
        // below.
        runCatching { repository.regionList(null) }
            .onSuccess { provinces.value = it }
            .onFailure {
                if (it is CancellationException) throw it
                AppToast.show(it.message.orEmpty().ifBlank { "地区加载失败" })
            }
        // Cleared after success or failure; only cancellation rethrows, which happens when the
        // picker leaves composition, so the spinner cannot get stuck.
        provinceLoading.value = false
        activeProvinceIndex.intValue = 0
    }

    // Null while no provinces are loaded or the index is out of range.
    val activeProvince = provinces.value.getOrNull(activeProvinceIndex.intValue)

    // Keyed on the province code, so switching province starts this effect again and cancels the
    // previous run.
    LaunchedEffect(visible, activeProvince?.code) {
        if (!visible) return@LaunchedEffect
        val province = activeProvince ?: return@LaunchedEffect
        // A cached province never triggers a second request. A failed request writes no entry, so
        // returning to that province tries again.
        if (cityCache.value.containsKey(province.code)) return@LaunchedEffect
        // One flag is shared by all provinces; the view also checks the cache to decide whether a
        // spinner belongs to the province on screen.
        cityLoading.value = true
        runCatching { repository.regionList(province.code) }
            .onSuccess { cities ->
                // A province without sub-regions is offered as its own single city
                cityCache.value = cityCache.value + (province.code to cities.ifEmpty { listOf(province) })
            }
            .onFailure {
                if (it is CancellationException) throw it
                AppToast.show(it.message.orEmpty().ifBlank { "城市加载失败" })
            }
        cityLoading.value = false
    }

    // With usePlatformDefaultWidth off, fillMaxSize below can span the whole window width.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(Color.White)) {
                Box(Modifier.fillMaxWidth().height(46.dp), contentAlignment = Alignment.Center) {
                    Text("选择地区", color = Color(0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "取消",
                        color = Color(0xFF888888),
                        fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).clickable(onClick = onCancel),
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))

                Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                    Text("选填，最多${maxCount}个城市", color = Color(0xFF8A93A3), fontSize = 12.sp)
                }
                // The tag strip appears only when something is picked. Removing a tag filters by
                // cityCode, the same key used for selection everywhere else.
                if (draft.value.isNotEmpty()) {
                    FlowRow(
                        Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        draft.value.forEach { item ->
                            SelectedRegionTag(item.cityName) {
                                draft.value = draft.value.filterNot { it.cityCode == item.cityCode }
                            }
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF5F6F8))
                }

                // The spinner appears only while the first province fetch runs with nothing to
                // show yet; a failed fetch falls through to the empty text.
                if (provinceLoading.value && provinces.value.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = ProfileThemeGreen)
                    }
                } else if (provinces.value.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("暂无地区", color = Color(0xFF999999))
                    }
                } else {
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        Column(
                            Modifier.width(100.dp).fillMaxHeight().background(Color(0xFFF7F8FA)).verticalScroll(rememberScrollState()),
                        ) {
                            // Tapping a province only moves the index. The city effect reacts
                            // through activeProvince's code.
                            provinces.value.forEachIndexed { index, item ->
                                val active = index == activeProvinceIndex.intValue
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable { activeProvinceIndex.intValue = index }
                                        .background(if (active) Color(0xFFEAF9F2) else Color.Transparent)
                                        .padding(horizontal = 6.dp, vertical = 14.dp),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        text = item.name,
                                        color = if (active) ProfileThemeGreen else Color(0xFF333333),
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.Center,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                HorizontalDivider(color = Color(0xFFEEF0F3))
                            }
                        }
                        Column(
                            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp),
                        ) {
                            val province = activeProvince
                            if (province == null) {
                                Text("请选择省份", color = Color(0xFF999999), fontSize = 13.sp)
                            } else {
                                // The spinner appears only if this province has no cache entry
                                // yet; cached cities show even while another fetch is in flight.
                                if (cityLoading.value && !cityCache.value.containsKey(province.code)) {
                                    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                                        CircularProgressIndicator(color = ProfileThemeGreen)
                                    }
                                } else {
                                    // orEmpty covers a failed fetch, which stored nothing, and
                                    // leads to the no-cities text.
                                    val cities = cityCache.value[province.code].orEmpty()
                                    if (cities.isEmpty()) {
                                        Text("暂无城市", color = Color(0xFF999999), fontSize = 13.sp)
                                    } else {
                                        Text(
                                            text = province.name,
                                            color = Color(0xFF222222),
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.padding(top = 8.dp, bottom = 7.dp),
                                        )
                                        FlowRow(
                                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                                            verticalArrangement = Arrangement.spacedBy(8.dp),
                                        ) {
                                            cities.forEach { city ->
                                                val selectedCity = draft.value.any { it.cityCode == city.code }
                                                RegionChip(text = city.name, selected = selectedCity) {
                                                    toggleCity(
                                                        draft = draft,
                                                        maxCount = maxCount,
                                                        province = province,
                                                        city = city,
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Always enabled, so an empty draft can be confirmed to clear all regions.
                    ProfileFooterButton(text = "确定", enabled = true, onClick = { onConfirm(draft.value) })
                }
            }
            // Placed last in the Box so it draws above the dialog content.
            AppToastHost()
        }
    }
}

/**
 * Filled green with white semibold text when selected and grey otherwise; the label is one line,
 * ellipsized.
 */
@Composable
private fun RegionChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(if (selected) ProfileThemeGreen else Color(0xFFF3F4F6))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Text(
            text = text,
            color = if (selected) Color.White else Color(0xFF6C7380),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows one picked city; names are capped at 93dp and ellipsized, and the 20dp box around the
 * cross is the tap target for onRemove.
 */
@Composable
private fun SelectedRegionTag(
    text: String,
    onRemove: () -> Unit,
) {
    Row(
        Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFFEAF9F2))
            .padding(start = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = ProfileThemeGreen,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 93.dp),
        )
        Box(
            Modifier.size(20.dp).clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            Text("✕", color = ProfileThemeGreen, fontSize = 10.sp, lineHeight = 12.sp)
        }
    }
}

/**
 * Adds or removes one city in the draft. For example, with maxCount 10 and ten cities picked,
 * tapping an unpicked city shows a toast and changes nothing, while tapping a picked one still
 * removes it.
 */
private fun toggleCity(
    draft: MutableState<List<PickedRegion>>,
    maxCount: Int,
    province: RegionItem,
    city: RegionItem,
) {
    val cityCode = city.code
    // Non-positive codes are ignored, which matches the seeding filter, since the draft is keyed
    // by cityCode.
    if (cityCode <= 0L) return
    val existing = draft.value.any { it.cityCode == cityCode }
    // Removal is checked before the cap so the user can always deselect at the limit.
    if (existing) {
        draft.value = draft.value.filterNot { it.cityCode == cityCode }
        return
    }
    if (draft.value.size >= maxCount) {
        AppToast.show("最多只能选择${maxCount}个")
        return
    }
    // The entry is appended, so tags follow pick order. For a province used as its own city,
    // provinceCode and cityCode are the same value.
    draft.value = draft.value + PickedRegion(
        provinceCode = province.code,
        provinceName = province.name,
        cityCode = cityCode,
        cityName = city.name,
    )
}
