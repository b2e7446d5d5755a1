/*
 * Adapts an item-based key function to the index-based key lookup a lazy list calls, by reading
 * the item at that index.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListInfoItem

/** items key 项：按 index 取 item 调用外部 key 函数 */
internal class KeyedItemAt(
    private val key: (CompanyListInfoItem) -> Any,
    private val items: List<CompanyListInfoItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
