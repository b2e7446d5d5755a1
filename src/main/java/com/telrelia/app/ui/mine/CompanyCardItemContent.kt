/*
 * Draws one lazy-list cell by taking the company item at the given index and showing it as a
 * BrowseHistoryCompanyInfoThumb whose click opens that item's info_id.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telrelia.app.data.api.CompanyListInfoItem

class CompanyCardItemContent(
    private val items: List<CompanyListInfoItem>,
    private val onOpenInfo: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(lazyItemScope: LazyItemScope, idx: Int) {
        val thumb = items[idx]
        // Remembered on thumb and onOpenInfo, so recomposition reuses the same click lambda until
        // either of them changes.
        val onClick = remember(thumb, onOpenInfo) {
            { onOpenInfo(thumb.info_id) }
        }
        BrowseHistoryCompanyInfoThumb(thumb, onClick)
    }
}
