/*
 * Serializable body holding an optional plate_no, null by default, for shipping.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TradeOrderShipBody(val plate_no: String? = null)
