/*
 * Wraps a per-item content type function as an index lookup over the same list.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.data.api.PhoneAccountItem

class PhoneAccountSelectItemContentType(
    private val contentType: (PhoneAccountItem) -> Any?,
    private val items: List<PhoneAccountItem>
) : (Int) -> Any?
{
    override fun invoke(index: Int) = contentType(items[index])
}
