/*
 * Callback for a row's favorite button. A blank token sends the user to login; otherwise it logs
 * the click and has the view model toggle the favorite, showing any returned message as a toast.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.State
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanyListItem

/** 收藏按钮点击：未登录跳登录，已登录打点 + 触发 ViewModel 收藏/取消收藏 */
internal class CompanyFavoriteClickAction(
    private val onNeedLogin: () -> Unit,
    private val item: CompanyListItem,
    private val vm: CompanyListViewModel,
    private val tokenState: State<String>
) : () -> Unit {
    override fun invoke() {
        // The token is read at tap time, so a login that happened after the row was built is seen.
        val liveToken = tokenState.value
        if (liveToken.isBlank()) {
            onNeedLogin(); return
        }
        // favor is true when is_favor <= 0, meaning the tap adds a favorite; is_favor 0 logs true
        // and is_favor 1 logs false.
        BehaviorTracker.track(
            "favorite_click",
            mapOf(
                "source" to "home_company",
                "content_type" to "company",
                "company_id" to item.company_id,
                "favor" to (item.is_favor <= 0)
            )
        )
        vm.toggleFavorite(item.company_id, ShowToastMessage)
    }
}
