/*
 * Integer codes, one through six, naming a chat message's content type: text, image, video or one
 * of three card kinds.
 */
package com.telrelia.app.data.api

/** 消息类型。 */
object ChatMsgType {
    const val TEXT = 1                  // 文本
    const val IMAGE = 2                 // 图片
    const val VIDEO = 3                 // 视频
    const val INFO_CARD = 4             // 信息卡
    const val ORDER_CARD = 5            // 订单卡片
    const val COMPANY_INVITE_CARD = 6   // 企业邀约卡
}
