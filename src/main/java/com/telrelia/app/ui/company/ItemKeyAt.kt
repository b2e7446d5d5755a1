/*
 * Turns a lazy-list index into a key by passing the index and the item at that index to the
 * supplied key function.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListItem

/** items.itemsIndexed 的 key 项：按 index 取 item 调用外部 key 函数 */
internal class ItemKeyAt(
    private val key: (Int, CompanyListItem) -> Any,
    private val items: List<CompanyListItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
