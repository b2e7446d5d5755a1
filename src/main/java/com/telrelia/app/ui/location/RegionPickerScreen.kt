/*
 * Shows a full-screen region picker with a search bar, the device's located city, an optional
 * nationwide entry and a two-level province-then-city list from RegionPickerViewModel. The screen
 * keeps only UI state: the search text, the located city and a relocating flag. The view model
 * owns provinces, cities, search results, loading and error. Every pick, whether the located city,
 * the nationwide entry or a list row, ends in one onRegionSelected call with a PickedRegion. Back
 * navigation first leaves the city level and only exits the screen from the province level.
 * Relocating checks permissions first and asks for them through the activity-result launcher when
 * none is granted.
 */
package com.telrelia.app.ui.location

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.util.LocationHelper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val PageBg = Color.White
/**
 * Internal colors are shared with other files in this module, while the private ones apply only to
 * this screen.
 */
internal val SectionGap = Color(0xFFF5F5F5)
internal val TextPrimary = Color(0xFF1D232F)
internal val TextSecondary = Color(0xFF999999)
private val SearchBg = Color(0xFFF5F5F5)
internal val PrimaryGreen = Color(0xFF11B658)

/**
 * Composes the whole picker. initialQuery seeds the located-city row, so it shows a city before
 * any relocation. showNational adds a nationwide row above the index label.
 */
@Composable
fun RegionPickerScreen(
    onBack: () -> Unit,
    onRegionSelected: (PickedRegion) -> Unit,
    initialQuery: String? = null,
    showNational: Boolean = false,
    viewModel: RegionPickerViewModel = viewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // Starts as initialQuery and is overwritten by every relocation result, including a null or
    // blank one. A null or blank value disables tapping the located row.
    var locatedCity by remember { mutableStateOf<String?>(initialQuery) }
    var relocating by remember { mutableStateOf(false) }

    // Any non-empty city list counts as city level. This one flag picks the header, the arrows,
    // the back behaviour and the display text of a tapped row.
    val isCityLevel = viewModel.cities.isNotEmpty()
    // Reads currentRegions again only when one of these four view-model values changes. Between
    // such changes, recompositions reuse the cached list.
    val list = remember(viewModel.provinces, viewModel.cities, viewModel.searchResults, viewModel.isSearching) {
        viewModel.currentRegions
    }

    // Runs the location lookup in the screen's coroutine scope. The finally block clears
    // relocating even if getCurrentCity throws, so the relocate button cannot stay disabled.
    fun relocate() {
        scope.launch {
            relocating = true
            try {
                val city = LocationHelper.getCurrentCity(context)
                locatedCity = city
                // A failed lookup still stores its null or blank result, so the row shows the
                // unauthorized text and becomes untappable. A toast then asks the user to choose
                // manually.
                if (city.isNullOrBlank()) {
                    AppToast.show("定位失败，请手动选择城市")
                }
            } finally {
                relocating = false
            }
        }
    }

    // Either fine or coarse permission is enough to try a lookup.
    fun hasLocationPermission(): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    // With permission already granted, the lookup starts at once. Otherwise both permissions are
    // requested, and the launcher callback decides whether to relocate.
    fun requestRelocate(launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) {
        if (hasLocationPermission()) {
            relocate()
        } else {
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    // 关键词搜索：防抖 300ms 后再搜索
    LaunchedEffect(searchQuery) {
        // Each new searchQuery restarts this effect and cancels the previous delay, which gives
        // the 300 ms debounce. For example, typing "a", then "ab" within 300 ms cancels the "a"
        // run, and only "ab" is searched.
        val q = searchQuery.trim()
        // A blank query leaves search mode at once, with no delay, so clearing the field shows the
        // normal list right away.
        if (q.isEmpty()) {
            viewModel.isSearching = false
            return@LaunchedEffect
        }
        delay(300)
        // After the wait, the trimmed text is compared again. If it changed, this run does not
        // search, and the newer run handles it.
        if (searchQuery.trim() == q) viewModel.searchRegions(q)
    }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted.values.any { it }) {
            relocate()
        } else {
            AppToast.show("未授权定位")
        }
    }

    // 进入页即拉取省列表
    LaunchedEffect(Unit) {
        // The load is skipped when the view model already holds provinces, so returning to the
        // screen does not refetch them.
        if (viewModel.provinces.isEmpty()) viewModel.loadProvinces()
    }
    // 在市级列表时返回回到省列表
    BackHandler {
        // At city level, back clears the search, which also ends search mode through the debounce
        // effect, and returns to provinces instead of leaving.
        if (isCityLevel) {
            searchQuery = ""
            viewModel.backToProvinces()
        } else {
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .statusBarsPadding()
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(PageBg)
                .padding(start = 4.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Uses the same two-step back logic as BackHandler, so the toolbar arrow and system
            // back behave the same way.
            IconButton(onClick = {
                if (isCityLevel) {
                    searchQuery = ""
                    viewModel.backToProvinces()
                } else {
                    onBack()
                }
            }) {
                Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = TextPrimary)
            }
            Row(
                Modifier
                    .weight(1f)
                    .height(36.dp)
                    .background(SearchBg, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    Icons.Default.Search,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TextSecondary
                )
                Spacer(Modifier.width(6.dp))
                BasicTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = TextPrimary, fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(PrimaryGreen),
                    decorationBox = { inner ->
                        if (searchQuery.isEmpty()) {
                            Text("搜索城市/区县/地点", color = TextSecondary, fontSize = 14.sp)
                        }
                        inner()
                    }
                )
            }
        }

        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))

        // The full-screen spinner and error appear only before any provinces exist. Later loads,
        // such as cities, show inside the list instead.
        if (viewModel.loading && viewModel.provinces.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PrimaryGreen)
            }
        } else if (viewModel.error != null && viewModel.provinces.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(viewModel.error ?: "", color = TextSecondary, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                // 定位区域（仅在省级列表显示）
                if (!isCityLevel) {
                    item(key = "section_located_label") {
                        Text(
                            "你当前的位置",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = TextSecondary,
                            fontSize = 13.sp
                        )
                    }
                    item(key = "section_located") {
                        // The order matters: relocating wins over a stored city. The non-null
                        // assertion holds because the blank case is handled just above.
                        val displayText = when {
                            relocating -> "定位中..."
                            locatedCity.isNullOrBlank() -> "未授权定位"
                            else -> LocationHelper.getDisplayText(locatedCity!!)
                        }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable(enabled = !locatedCity.isNullOrBlank()) {
                                    // The stored city is trimmed and checked again before
                                    // selecting. The resulting PickedRegion carries only a name
                                    // and display text, both the city string.
                                    val city = locatedCity?.trim() ?: ""
                                    if (city.isNotBlank()) {
                                        onRegionSelected(PickedRegion(cityName = city))
                                    }
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                displayText,
                                modifier = Modifier.weight(1f),
                                color = TextPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            Row(
                                modifier = Modifier.clickable(enabled = !relocating) {
                                    requestRelocate(locationPermissionLauncher)
                                },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text("重新定位", color = TextSecondary, fontSize = 13.sp)
                                Icon(
                                    Icons.Default.Refresh,
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp),
                                    tint = TextSecondary
                                )
                            }
                        }
                    }
                    // 全国
                    if (showNational) {
                        item(key = "section_national") {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onRegionSelected(PickedRegion()) }
                                .padding(horizontal = 16.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("全国", modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                        }
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Color(0xFFEEEEEE))
                        }
                    }
                    // 间隔
                    item(key = "gap_cities") {
                        Box(Modifier.fillMaxWidth().height(8.dp).background(SectionGap))
                    }
                    item(key = "section_other_label") {
                        Text(
                            "按字母索引",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = TextSecondary,
                            fontSize = 13.sp
                        )
                    }
                } else {
                    // The city-level header includes the province name when the view model has
                    // one. Otherwise it falls back to a plain title.
                    item(key = "city_level_label") {
                        val provinceName = viewModel.selectedProvinceName
                        Text(
                            text = if (provinceName != null) "选择城市（$provinceName）" else "选择城市",
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                            color = TextSecondary,
                            fontSize = 13.sp
                        )
                    }
                }

                // The inline spinner appears only while cities are loading and nothing is listed
                // yet. An empty list at any other time shows the no-data row.
                if (viewModel.loading && isCityLevel && list.isEmpty()) {
                    item(key = "cities_loading") {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = PrimaryGreen)
                        }
                    }
                } else if (list.isEmpty()) {
                    item(key = "list_empty") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("暂无数据", color = TextSecondary, fontSize = 14.sp)
                        }
                    }
                } else {
                    // Region codes serve as LazyColumn keys, so they must be unique within the
                    // list, or Compose throws on duplicate keys. RegionPickerItemContent decides
                    // per row whether a tap drills into a province or reports the region.
                    val itemContent = RegionPickerItemContent(list, viewModel, scope, onRegionSelected, searchQueryState)
                    items(
                        count = list.size,
                        key = RegionPickerKeyLookup({ (it as RegionItem).code }, list),
                        contentType = RegionPickerContentTypeLookup(RegionPickerDefaultContentType, list),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }
}

/**
 * Draws one tappable region row with an inset divider below it. showArrow adds a ">" marker, which
 * the caller sets only for provinces while at province level.
 */
@Composable
internal fun RegionItemRow(
    text: String,
    showArrow: Boolean,
    onClick: () -> Unit
) {
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 16.sp
            )
            if (showArrow) {
                Text(">", color = Color(0xFFCCCCCC), fontSize = 18.sp)
            }
        }
        HorizontalDivider(modifier = Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
