/*
 * Turns the top-level submitSearch function into a no-argument callback. It captures the keyboard
 * dismisser, the view model and the category, info-type and company menu flags, and passes them on
 * in that order on every call.
 */
package com.telrelia.app.ui.mine

import androidx.compose.runtime.MutableState

internal class SubmitSearchAction(
    private val dismissKeyboard: () -> Unit,
    private val vm: MyPublishViewModel,
    private val showCategoryMenu: MutableState<Boolean>,
    private val showInfoTypeMenu: MutableState<Boolean>,
    private val showCompanyMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        submitSearch(
            dismissKeyboard,
            vm,
            showCategoryMenu,
            showInfoTypeMenu,
            showCompanyMenu,
        )
    }
}
