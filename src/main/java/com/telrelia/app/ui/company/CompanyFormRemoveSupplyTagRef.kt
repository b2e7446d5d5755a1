/*
 * The same adapter shape, forwarding its Int argument to removeSupplyTag.
 */
package com.telrelia.app.ui.company

// 方法引用
class CompanyFormRemoveSupplyTagRef(
    private val viewModel: CompanyFormViewModel,
) : (Int) -> Unit {
    override operator fun invoke(index: Int) = viewModel.removeSupplyTag(index)
}
