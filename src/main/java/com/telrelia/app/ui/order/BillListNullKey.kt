/*
 * Function object that ignores its argument and always returns null.
 */
package com.telrelia.app.ui.order

private object BillListNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
