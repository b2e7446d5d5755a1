/*
 * Holds an order address split into name, phone and line.
 */
package com.telrelia.app.ui.order

data class OrderAddressParts(
    val name: String,
    val phone: String,
    val line: String,
)
