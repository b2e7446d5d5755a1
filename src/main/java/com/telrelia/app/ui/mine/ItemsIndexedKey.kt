/*
 * Index-to-key adapter for indexed lazy list items. It looks up the item at the index and passes
 * both to the key function.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.MyPublishItem

internal class ItemsIndexedKey(
    private val key: (Int, MyPublishItem) -> Any,
    private val items: List<MyPublishItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
