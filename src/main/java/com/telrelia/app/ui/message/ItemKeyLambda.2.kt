/*
 * Turns an item-based key function into an index-based one by looking the item up in the list. The
 * index must be within range.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.ChatConversationItem

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<ChatConversationItem>
    ) : (Int) -> Any
    {
        override fun invoke(index: Int) = key(items[index])
    }
