/*
 * Content-type lookup for favourite-user rows: every index yields null, but an out-of-range index
 * still fails.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.FavoriteUserItem

private class FavoriteUserContentType(
    private val items: List<FavoriteUserItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // All items share one content type; the lookup still checks the index.
        items[index]
        return null
    }
}
