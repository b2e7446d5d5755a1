package com.telrelia.app.media

/** 详情页图片的展示地址与预览地址。 */
data class DetailDisplayImage(
    val display: String,
    /** 供预览使用的地址。 */
    val preview: String,
)
