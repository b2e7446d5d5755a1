package com.telrelia.app.ui.location

/**
 * 选点页回传地区：省/市 code + 名称（code 无效时为 null）。
 */
data class PickedRegion(
    val provinceCode: Long? = null,
    val provinceName: String = "",
    val cityCode: Long? = null,
    val cityName: String = "",
)
