package com.telrelia.app.ui.address

/**
 * 选中地址的返回值。
 */
data class PickedAddressResult(
    val addressId: Long,
    val snapshot: String,
    val latitude: Double? = null,
    val longitude: Double? = null
)
