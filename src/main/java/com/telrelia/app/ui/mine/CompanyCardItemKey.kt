/*
 * Turns a list index into a key by fetching the company item at that index and applying the
 * supplied key function to it.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.CompanyListInfoItem

class CompanyCardItemKey(
    private val keyProvider: (CompanyListInfoItem) -> Any,
    private val list: List<CompanyListInfoItem>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return keyProvider(list[idx])
    }
}
