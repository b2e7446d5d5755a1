/*
 * Turns a favourite-company list into per-index lookups for a lazy list: a content type that is
 * always null, and a key built from index and item.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteCompanyItem

private class FavoriteCompanyContentType(
    private val items: List<FavoriteCompanyItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // All items share one content type; the lookup still checks the index.
        items[index]
        return null
    }
}

private class FavoriteCompanyKey(
    private val key: (Int, FavoriteCompanyItem) -> Any,
    private val items: List<FavoriteCompanyItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
