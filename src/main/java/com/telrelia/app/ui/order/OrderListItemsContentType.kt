/*
 * Turns a per-item content-type function into an index-based one by reading items[index] first.
 */
package com.telrelia.app.ui.order

class OrderListItemsContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
