/*
 * Builds page paths, scene strings and query strings for sharing mini-program pages. Scenes are
 * plain decimal ids, and queries take the form id=N.
 */
package com.telrelia.app.util

/** 小程序分享场景常量 */
object MiniProgramShare {
    const val INFO_DETAIL_PAGE = "pages/info/detail"
    const val COMPANY_PAGE = "pages/company/company"
    const val USER_PAGE = "pages/user/profile"

    fun infoScene(infoId: Int): String = infoId.toString()
    fun companyScene(companyId: Int): String = companyId.toString()
    fun userScene(userId: Int): String = userId.toString()

    fun infoQuery(infoId: Int): String = "id=$infoId"
    fun companyQuery(companyId: Int): String = "id=$companyId"

    /** 不含 '=' → 补成 id=；已带 key=value 原样返回 */
    fun queryFromScene(scene: String): String {
        // " 42 " gives id=42, "id=42" is returned as is, and blank input gives an empty string.
        val s = scene.trim()
        if (s.isEmpty()) return ""
        if (s.contains('=')) return s
        return "id=$s"
    }
}
