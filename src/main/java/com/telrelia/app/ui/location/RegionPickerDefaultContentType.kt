/*
 * Maps any item to null, giving every item the same content type.
 */
package com.telrelia.app.ui.location

object RegionPickerDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
