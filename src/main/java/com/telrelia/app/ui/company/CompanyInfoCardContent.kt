/*
 * Renders one info card of a lazy list, chosen by index. It passes the item, the fixed card size
 * and a tap callback to CompanyListInfoCard.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.CompanyListInfoItem

/**
 * 企业首页 infoItems 资讯卡片 items(...) 的 itemContent：
 * 按 index 取 info item 渲染 CompanyListInfoCard。
 */
internal class CompanyInfoCardContent(
    private val items: List<CompanyListInfoItem>,
    private val infoCardSize: Float,
    private val onInfoClick: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val info = items[index]
        val cardSize = infoCardSize
        // The callback is remembered per info item and onInfoClick, so recompositions reuse the
        // same instance until one of them changes.
        val onClick = remember(info, onInfoClick) { InfoClickAction(onInfoClick, info) }
        CompanyListInfoCard(info, cardSize.dp, onClick)
    }
}
