/*
 * Lets a ViewModelProvider build CompanyInviteViewModel with the given company id and name.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CompanyInviteViewModelFactory(
    private val companyId: Int,
    private val companyName: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every request returns a CompanyInviteViewModel, whatever modelClass is.
        @Suppress("UNCHECKED_CAST")
        return CompanyInviteViewModel(companyId, companyName) as T
    }
}
