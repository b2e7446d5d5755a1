/*
 * Maps an index to the key computed for that list item.
 */
package com.telrelia.app.ui.company

private class CompanyInviteItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
