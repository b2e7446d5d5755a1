/*
 * Default content-type function for info items; it returns null for every item, so all items share
 * one type.
 */
package com.telrelia.app.ui.company

import com.telrelia.app.data.api.CompanyListInfoItem

/** items 的默认 contentType 项：固定返回 null */
internal object NoItemKey : (CompanyListInfoItem) -> Any? {
    override fun invoke(item: CompanyListInfoItem): Any? = null
}
