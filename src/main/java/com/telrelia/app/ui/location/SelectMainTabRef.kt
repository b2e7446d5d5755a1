/*
 * Wraps viewModel.selectMainTab as an (Int) -> Unit callback that forwards the tab index
 * unchanged.
 */
package com.telrelia.app.ui.location

internal class SelectMainTabRef(
    private val viewModel: LocationRecommendViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectMainTab(index)
    }
}
