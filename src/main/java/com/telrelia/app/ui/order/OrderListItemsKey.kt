/*
 * Adapts a per-item key selector to list indices; index must lie within items.
 */
package com.telrelia.app.ui.order

class OrderListItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key.invoke(items[index])
  }
}
