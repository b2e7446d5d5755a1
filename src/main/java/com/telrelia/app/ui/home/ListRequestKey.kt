/*
 * Bundles section, category, info type and hot mode into one value-equal key.
 */
package com.telrelia.app.ui.home

internal data class ListRequestKey(
    val mainSection: MainSection,
    val activeCategoryId: Int?,
    val infoType: Int,
    val hotMode: Boolean,
)
