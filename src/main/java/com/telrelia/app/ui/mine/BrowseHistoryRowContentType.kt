/*
 * Maps an index to a content type by passing the row list of company items at that index to the
 * supplied function.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.CompanyListInfoItem

class BrowseHistoryRowContentType(
    private val contentType: (List<CompanyListInfoItem>) -> Any?,
    private val items: List<List<CompanyListInfoItem>>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(this.items[idx])
}
