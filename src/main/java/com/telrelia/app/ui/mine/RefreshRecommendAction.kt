/*
 * Wraps the view model's recommendation refresh as a plain () -> Unit callback, so invoking it
 * just calls refresh.
 */
package com.telrelia.app.ui.mine

/** 刷新推荐：转调 MineViewModel.refreshRecommend */
internal class RefreshRecommendAction(
    private val viewModel: MineViewModel,
) : () -> Unit {
    override fun invoke() {
        refresh()
    }

    fun refresh() {
        viewModel.refreshRecommend()
    }
}
