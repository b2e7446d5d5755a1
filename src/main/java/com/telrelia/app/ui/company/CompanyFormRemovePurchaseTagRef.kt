/*
 * Adapts removePurchaseTag into an (Int) -> Unit that passes its argument through unchanged.
 */
package com.telrelia.app.ui.company

// 方法引用
class CompanyFormRemovePurchaseTagRef(
    private val viewModel: CompanyFormViewModel,
) : (Int) -> Unit {
    override operator fun invoke(index: Int) = viewModel.removePurchaseTag(index)
}
