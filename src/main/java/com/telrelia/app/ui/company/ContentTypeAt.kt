/*
 * Adapts an item-based content-type function, such as NoItemKey, to the index-based lookup a lazy
 * list calls, by reading the item at that index.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListInfoItem

/** items contentType 项：按 index 取 item 调用外部 contentType 函数 */
internal class ContentTypeAt(
    private val contentType: (CompanyListInfoItem) -> Any?,
    private val items: List<CompanyListInfoItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
