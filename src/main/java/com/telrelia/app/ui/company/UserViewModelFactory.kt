/*
 * Builds UserViewModel instances with a fixed userId and casts each one to whatever ViewModel
 * class is requested.
 */
package com.telrelia.app.ui.company

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UserViewModelFactory(private val userId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = UserViewModel(userId) as T
}
