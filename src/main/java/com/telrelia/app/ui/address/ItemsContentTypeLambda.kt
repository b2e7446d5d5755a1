/*
 * Maps a list index to its item's content type; items may be null.
 */
package com.telrelia.app.ui.address

class ItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
