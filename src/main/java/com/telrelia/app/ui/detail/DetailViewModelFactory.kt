/*
 * Always builds a DetailViewModel for the fixed infoId, whatever class is requested, through an
 * unchecked cast.
 */
package com.telrelia.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class DetailViewModelFactory(private val infoId: Int) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return DetailViewModel(infoId) as T
    }
}
