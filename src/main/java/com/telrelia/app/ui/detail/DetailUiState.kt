/*
 * Holds immutable detail screen state: the loaded item or an error, favorite flags for the item,
 * its company and its user, and a separate in-progress flag for each action. Loading starts true.
 */
package com.telrelia.app.ui.detail

import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.InfoDetailData
import com.telrelia.app.data.api.UserSnapshotData

data class DetailUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val detail: InfoDetailData? = null,
    val favorited: Boolean = false,
    val favoriteLoading: Boolean = false,
    val phoneLoading: Boolean = false,
    val companySnapshot: CompanySnapshotData? = null,
    val companyFavorited: Boolean = false,
    val companyFavoriteLoading: Boolean = false,
    val userSnapshot: UserSnapshotData? = null,
    val userFavorited: Boolean = false,
    val userFavoriteLoading: Boolean = false
)
