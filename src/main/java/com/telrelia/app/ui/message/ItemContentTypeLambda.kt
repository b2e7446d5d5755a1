/*
 * Adapts a per-item content-type function to an index-based lambda for lazy lists.
 */
package com.telrelia.app.ui.message

private class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
