/*
 * Lazy-list key lookup: passes each index and its favourite user to the supplied key function.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteUserItem

private class FavoriteUserKey(
    private val key: (Int, FavoriteUserItem) -> Any,
    private val items: List<FavoriteUserItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
