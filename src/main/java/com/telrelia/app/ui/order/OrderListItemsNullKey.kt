/*
 * Key selector that maps any item, including null, to null.
 */
package com.telrelia.app.ui.order

object OrderListItemsNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? {
    return null
  }
}
