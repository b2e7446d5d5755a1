/*
 * Turns an index into a key for a whole row of company items by applying the key function to the
 * row list at that index.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.data.api.CompanyListInfoItem

class BrowseHistoryRowKey(
    private val keyProvider: (List<CompanyListInfoItem>) -> Any,
    private val list: List<List<CompanyListInfoItem>>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any {
        return keyProvider(list[idx])
    }
}
