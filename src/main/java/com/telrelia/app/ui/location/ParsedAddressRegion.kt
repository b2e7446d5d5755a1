/*
 * Holds a province, city and district, each empty when not set.
 */
package com.telrelia.app.ui.location

data class ParsedAddressRegion(
    val province: String = "",
    val city: String = "",
    val district: String = "",
)
