/*
 * Turns a per-item content-type function into an index-based one over the captured list, so a null
 * result passes straight through.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.MyCompanyItem

class CompanyItemContentTypes(
    private val contentType: (MyCompanyItem) -> Any?,
    private val items: List<MyCompanyItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
