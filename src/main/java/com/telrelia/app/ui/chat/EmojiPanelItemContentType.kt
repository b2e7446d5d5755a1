/*
 * Maps a grid index to a content type by applying contentType to the item at that index.
 */
package com.telrelia.app.ui.chat

/** 按下标取出条目，交给 [contentType] 计算内容类型。 */
internal class EmojiPanelItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
