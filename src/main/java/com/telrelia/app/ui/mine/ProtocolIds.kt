/*
 * Numeric IDs for the agreement and policy documents, each labelled by its trailing comment.
 */
package com.telrelia.app.ui.mine

object ProtocolIds {
    const val USER_AGREEMENT = 1 // 用户协议
    const val PRIVACY = 2 // 隐私政策
    const val PERMISSIONS = 3 // 权限说明
    const val DELETE_ACCOUNT = 4 // 注销账号
    const val TRADE_GUIDE = 5 // 交易指南
    const val PLATFORM_RULES = 6 // 平台规则
}
