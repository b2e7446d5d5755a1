/*
 * Key selector for the refund pick list that returns null for any item.
 */
package com.telrelia.app.ui.order

object OrderRefundPickNullKey : (Any?) -> Nothing? {
  override fun invoke(p1: Any?): Nothing? {
    return null
  }
}
