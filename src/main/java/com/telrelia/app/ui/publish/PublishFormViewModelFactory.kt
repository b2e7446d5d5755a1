/*
 * Builds a PublishFormViewModel from infoType and editInfoId (default 0), ignoring the requested
 * modelClass and casting the result to T.
 */
package com.telrelia.app.ui.publish

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PublishFormViewModelFactory(
    private val infoType: Int,
    private val editInfoId: Int = 0,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PublishFormViewModel(infoType, editInfoId) as T
}
