/*
 * Exposes updateCompanyName as a (String) -> Unit, passing each string straight through.
 */
package com.telrelia.app.ui.company

// 方法引用
class CompanyFormUpdateCompanyNameRef(
    private val viewModel: CompanyFormViewModel,
) : (String) -> Unit {
    override operator fun invoke(name: String) = viewModel.updateCompanyName(name)
}
