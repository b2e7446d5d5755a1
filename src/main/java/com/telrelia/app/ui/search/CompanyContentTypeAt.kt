/*
 * Maps a list index to the content type that the given function computes for the company at that
 * index.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.data.api.CompanyListItem

internal class CompanyContentTypeAt(
    private val contentType: (CompanyListItem) -> Any?,
    private val items: List<CompanyListItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
