/*
 * Returns null for any item, giving every list item one shared content type.
 */
package com.telrelia.app.ui.message

private object NullContentType : (Any?) -> Nothing?
    {
        override fun invoke(item: Any?) = null
    }
