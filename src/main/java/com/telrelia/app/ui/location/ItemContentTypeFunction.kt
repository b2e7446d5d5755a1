/*
 * Content-type lookup for a lazy list that always returns null, so every item shares one type.
 */
package com.telrelia.app.ui.location

class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Touches the item for the bounds check only; no content type is used.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
