/*
 * Turns a per-item key function into an index lookup over the captured list, so an index outside
 * the list throws.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.MyCompanyItem

class CompanyItemKeys(
    private val key: (MyCompanyItem) -> Any,
    private val items: List<MyCompanyItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
