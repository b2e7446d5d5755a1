package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

/**
 * 用户公司信息相关。
 */
@Serializable
data class UserCompanyProfile(
    val user_id: Int = 0,
    val username: String = "",
    @kotlinx.serialization.json.JsonNames("real_name")
    val realname: String? = null,
    val phone: String? = null,
    val avatar: String? = null,
    val verify_status: Int = 0,
    val company_id: Int = 0,
    val job_title: Int = 1,
    @kotlinx.serialization.json.JsonNames("wx_bound", "weixin_bound")
    val wechat_bound: Int = 0,
    @kotlinx.serialization.json.JsonNames("wx_nickname", "wechat_nick")
    val wechat_nickname: String? = null,
    val qq_bound: Int = 0,
    val qq_nickname: String? = null,
    val has_wechat: Boolean = false,
    val has_qq: Boolean = false
)
