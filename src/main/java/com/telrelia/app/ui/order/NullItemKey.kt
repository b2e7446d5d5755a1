/*
 * Supplies a function that maps any list item to null.
 */
package com.telrelia.app.ui.order

// Default content type for list items: none
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
