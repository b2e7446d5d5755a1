/*
 * Maps every item to null, so all rows share one content type.
 */
package com.telrelia.app.ui.login

// Default content type for account list items: every item shares the same (null) type.
object PhoneAccountSelectNullContentType : (Any?) -> Nothing?
{
    override fun invoke(item: Any?) = null
}
