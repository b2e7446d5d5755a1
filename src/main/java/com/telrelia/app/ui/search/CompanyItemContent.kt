/*
 * Renders the company row at a lazy list index, with keyword highlighting turned off and a click
 * that opens that company.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telrelia.app.data.api.CompanyListItem

internal class CompanyItemContent(
    private val items: List<CompanyListItem>,
    private val onOpenCompany: (Int) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Remembered per callback and item, so a new click action is built only when either of
        // them changes.
        val onClick = remember(onOpenCompany, item) { CompanyClickAction(onOpenCompany, item) }
        SearchResultCompanyRow(
            item = item,
            highlightKeyword = false,
            onClick = onClick,
        )
    }
}
