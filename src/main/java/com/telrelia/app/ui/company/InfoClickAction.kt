/*
 * Callback for a tap on one info card, which passes that card's info_id to onInfoClick.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListInfoItem

/** infoItems 列表项资讯点击：触发外部 onInfoClick(info_id) */
internal class InfoClickAction(
    private val onInfoClick: (Int) -> Unit,
    private val info: CompanyListInfoItem
) : () -> Unit {
    override fun invoke() {
        onInfoClick(info.info_id)
    }
}
