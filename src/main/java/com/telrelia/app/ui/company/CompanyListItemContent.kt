/*
 * Renders one company row of a lazy list, chosen by index. It reads the current panel state for
 * the user's location and the permission flag, then derives a distance text and whether this
 * company's favorite is updating. It remembers the two tap callbacks against their inputs and
 * passes everything, plus fixed size and alignment constants, to CompanyListRow.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.ui.home.HorizontalListSwipeGuard

/**
 * 企业列表 itemsIndexed(...) 的 itemContent：按 index 取 item，
 * 计算距离文本与收藏更新状态，缓存点击回调后渲染 CompanyListRow。
 */
internal class CompanyListItemContent(
    private val items: List<CompanyListItem>,
    private val onOpenCompany: (Int) -> Unit,
    private val tokenState: State<String>,
    private val onNeedLogin: () -> Unit,
    private val vm: CompanyListViewModel,
    private val onOpenInfo: (Int) -> Unit,
    private val infoSwipeGuard: HorizontalListSwipeGuard,
    private val stateDelegate: State<CompanyListUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val isFirstItem = index == 0
        // Reading stateDelegate.value during composition means a new panel state recomposes the
        // row.
        val state = stateDelegate.value
        // Without location permission the distance is null, and the stored coordinates are
        // ignored.
        val distanceText = if (state.locationPermissionGranted) {
            formatCompanyDistanceKm(
                state.userLatitude,
                state.userLongitude,
                item.latitude,
                item.longitude
            )
        } else null
        // True when the company id is in favoriteUpdatingIds; the row receives it as its updating
        // flag.
        val isUpdating = state.favoriteUpdatingIds.contains(item.company_id)
        // 点击回调按 item 与回调引用缓存
        val onClickCompany = remember(item, onOpenCompany) {
            CompanyItemClickAction(item, onOpenCompany)
        }
        // tokenState is passed as the State object rather than its value, so a token change does
        // not rebuild this callback.
        val onClickFavorite = remember(item, vm, tokenState, onNeedLogin) {
            CompanyFavoriteClickAction(onNeedLogin, item, vm, tokenState)
        }

        CompanyListRow(
            item,
            isFirstItem,
            distanceText,
            onClickCompany,
            onClickFavorite,
            isUpdating,
            onOpenInfo,
            infoSwipeGuard,
            CompanyListHomeCoverSize,
            Alignment.CenterVertically,
            CompanyInfoCardSize,
            CompanyInfoCardSpacing
        )
    }
}
