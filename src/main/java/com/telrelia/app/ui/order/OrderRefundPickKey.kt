/*
 * Resolves the key for a list index by passing items[index] to the key selector.
 */
package com.telrelia.app.ui.order

class OrderRefundPickKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key.invoke(items[index])
  }
}
