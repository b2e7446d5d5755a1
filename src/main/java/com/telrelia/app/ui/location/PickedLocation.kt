package com.telrelia.app.ui.location

/** 地图选点成功后的结果结构 */
data class PickedLocation(
    val latitude: Double,
    val longitude: Double,
    val address: String,
    val province: String = "",
    val city: String = "",
    val district: String = "",
)
