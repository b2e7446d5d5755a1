@file:JvmName("ProfileVerifyGateKt")

package com.telrelia.app.ui.mine

/** 编辑个人资料 / 发布视频功能前的二次确认文案 */
const val PROFILE_VERIFY_CONFIRM_MESSAGE =
    "此操作会让“我的企业”与发布的供求信息暂时不显示，需管理员审核后才能正常显示"
