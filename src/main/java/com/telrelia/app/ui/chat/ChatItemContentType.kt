/*
 * Gives every index a null content type, after an item lookup that throws for an out-of-range
 * index.
 */
package com.telrelia.app.ui.chat

private class ChatItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // No content type is set for these items.
    override fun invoke(index: Int): Any? {
        items.get(index)
        return null
    }
}
