/*
 * Adapts a per-item key function to the index-based form that lazy lists take.
 */
package com.telrelia.app.ui.message

import com.telrelia.app.data.api.ChatConversationItem

/** Key lambda for LazyColumn items: maps an index to the key of the item at that index. */
private class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns an item-based key function into an index-based one by looking the item up in the list. The
 * index must be within range.
 */
private class ConversationItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<ChatConversationItem>
    ) : (Int) -> Any
    {
        override fun invoke(index: Int) = key(items[index])
    }
