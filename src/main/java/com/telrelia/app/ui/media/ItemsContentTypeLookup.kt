/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.telrelia.app.ui.media

class ItemsContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> (Any?) {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
