/*
 * Maps a list index to a content type by passing the company item at that index to the supplied
 * function, which may return null.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.CompanyListInfoItem

class CompanyCardItemContentType(
    private val contentType: (CompanyListInfoItem) -> Any?,
    private val items: List<CompanyListInfoItem>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(this.items[idx])
}
