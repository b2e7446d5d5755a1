/*
 * Adapts a per-item content-type function to an index-based lambda for lazy lists.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.ChatConversationItem

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

/*
 * Turns an item-based content-type function into an index-based one. An index outside the list
 * makes items[index] throw.
 */
private class ConversationItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatConversationItem>
    ) : (Int) -> Any?
    {
        override fun invoke(index: Int) = contentType(items[index])
    }
