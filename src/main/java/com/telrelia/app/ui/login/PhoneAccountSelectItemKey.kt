/*
 * Wraps a per-item key function as an index lookup; index must lie within items.
 */
package com.telrelia.app.ui.login

import com.telrelia.app.data.api.PhoneAccountItem

class PhoneAccountSelectItemKey(
    private val key: (PhoneAccountItem) -> Any,
    private val items: List<PhoneAccountItem>
) : (Int) -> Any
{
    override fun invoke(index: Int) = key(items[index])
}
