/*
 * Turns an (Int, String) item callback into an (Int) one that always passes location_company.
 */
package com.telrelia.app.ui.location

internal class ItemClickAction(
    private val onItemClick: (Int, String) -> Unit,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        onItemClick(index, "location_company")
    }
}
