/*
 * Content-type lookup that always yields null, so every company row gets the same type; it still
 * reads the item at the index first.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListItem

/** items.itemsIndexed 的 contentType 项：读取该位置的 item 后固定返回 null */
internal class NullItemContentType(
    private val items: List<CompanyListItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
