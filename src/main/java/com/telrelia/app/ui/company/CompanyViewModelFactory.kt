/*
 * Builds CompanyViewModel instances with a fixed companyId and casts each one to whatever
 * ViewModel class is requested.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CompanyViewModelFactory(private val companyId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = CompanyViewModel(companyId) as T
}
