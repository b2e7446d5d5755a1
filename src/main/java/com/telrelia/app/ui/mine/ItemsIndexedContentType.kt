/*
 * Content-type provider for indexed lazy list items that always returns null, so all rows share
 * one content type.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.MyPublishItem

internal class ItemsIndexedContentType(private val items: List<MyPublishItem>) : (Int) -> Any? {
    // The item is looked up for its bounds check only; rows have no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
