/*
 * A content-type lookup by index that returns null, so every row falls into one shared type.
 */
package com.telrelia.app.ui.mine

private class IndexedItemType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Items have no content type; the item is still read at the index.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here.
        items[index]
        return null
    }
}
