package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Always builds CompanyInviteDetailViewModel for its one fixed inviteId, whatever modelClass is
 * requested.
 */
class CompanyInviteDetailViewModelFactory(private val inviteId: Long) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CompanyInviteDetailViewModel(inviteId) as T
}
