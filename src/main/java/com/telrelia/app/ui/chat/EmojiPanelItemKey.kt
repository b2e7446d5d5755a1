/*
 * Turns a per-item key function into a per-index one; an index outside items throws.
 */
package com.telrelia.app.ui.chat

/** 按下标取出条目，交给 [key] 计算列表 key。 */
internal class EmojiPanelItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
