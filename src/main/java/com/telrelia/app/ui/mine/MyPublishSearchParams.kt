/*
 * Immutable bundle of list filters in which each null field means that filter is not applied.
 */
package com.telrelia.app.ui.mine

data class MyPublishSearchParams(
    val status: Int? = null,
    val categoryId: Int? = null,
    val categoryIndex: Int = 0,
    val infoType: Int? = null,
    val companyId: Int? = null,
    val keyword: String = ""
)
