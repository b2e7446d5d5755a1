/*
 * Resolves an index's content type by applying the contentType function to the item at that index.
 */
package com.telrelia.app.ui.order

class OrderRefundPickContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType.invoke(items[index])
  }
}
