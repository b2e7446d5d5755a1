/*
 * Builds the share message for a title and link with a fixed prefix.
 */
package com.telrelia.app.util

/** 分享文案 */
object ShareLinks {

    fun shareText(title: String, url: String): String = "【知回收】$title\n请用微信打开小程序查看：\n$url"
}
