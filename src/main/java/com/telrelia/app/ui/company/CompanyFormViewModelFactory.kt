/*
 * Supplies CompanyFormViewModel to ViewModelProvider with addCompany and editCompanyId passed
 * through; modelClass is not consulted.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CompanyFormViewModelFactory(
    private val addCompany: Boolean = false,
    private val editCompanyId: Int = 0,
) : ViewModelProvider.Factory {
    /**
     * With no arguments, the view model gets addCompany false and editCompanyId 0.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CompanyFormViewModel(addCompany = addCompany, editCompanyId = editCompanyId) as T
}
