/*
 * Renders one row of a region list and decides what tapping it does. While the view model holds no
 * cities, level-1 rows act as provinces: a tap clears the search text and loads that province's
 * cities in the given coroutine scope, with a toast on failure. Any other tap builds a
 * PickedRegion from the view model's selected province and the tapped item, then passes it to the
 * callback.
 */
package com.telrelia.app.ui.location

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RegionPickerItemContent(
    private val items: List<RegionItem>,
    private val viewModel: RegionPickerViewModel,
    private val scope: CoroutineScope,
    private val onRegionSelected: (PickedRegion) -> Unit,
    private val searchQuery: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        itemScope.run {
            val item = items[index]
            // An empty city list means the rows are showing provinces.
            val isProvinceMode = viewModel.cities.isEmpty()
            RegionItemRow(
                text = item.name,
                showArrow = isProvinceMode && item.level == 1,
                onClick = remember(isProvinceMode, item, scope, viewModel, onRegionSelected) {
                    {
                        if (isProvinceMode && item.level == 1) {
                            searchQuery.value = ""
                            scope.launch {
                                // runCatching catches a failed load, so it becomes a toast instead
                                // of escaping the launched coroutine.
                                runCatching {
                                    viewModel.loadCities(item)
                                }.onFailure {
                                    AppToast.show("加载城市列表失败：${it.message}")
                                }
                            }
                        } else {
                            // A blank province name falls back to the tapped item's own name.
                            val province = viewModel.selectedProvinceName.orEmpty()
                            onRegionSelected(
                                PickedRegion(
                                    provinceCode = viewModel.selectedProvinceCode,
                                    provinceName = province.ifBlank { item.name },
                                    cityCode = item.code,
                                    cityName = item.name,
                                )
                            )
                        }
                    }
                },
            )
        }
    }
}
