/*
 * Wraps two share requests: one returns the image bytes of a mini-program code, the other a
 * server-generated mini-program link. HTTP failures of the link request become ApiException with a
 * default message, and friendlyError turns any error into display text using the same fallback.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import com.telrelia.app.data.api.ApiException
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.toApiException
import retrofit2.HttpException
import java.io.IOException

/**
 * 分享相关接口：小程序码 [fetchWxacode] 与小程序链接 [fetchUrlLink]。
 */
class ShareRepository(
    private val api: ApiClient = TelreliaApp.instance.apiClient,
) {
    @Throws(IOException::class)
    suspend fun fetchWxacode(page: String, scene: String): ByteArray {
        val response = api.service.shareWxacode(page = page, scene = scene)
        // use closes the response body after reading, even when the empty check throws; an empty
        // body raises IllegalArgumentException through require.
        return response.use {
            val bytes = it.bytes()
            require(bytes.isNotEmpty()) { "empty wxacode" }
            bytes
        }
    }

    /**
     * 服务端生成小程序链接。
     * @param query 小程序页面的 query 字符串。
     */
    @Throws(ApiException::class)
    suspend fun fetchUrlLink(page: String, query: String): String {
        return try {
            val data = api.unwrap(api.service.shareUrlLink(page, query))
            val link = data.url_link.trim()
            require(link.isNotEmpty()) { "empty urllink" }
            link
        } catch (error: HttpException) {
            throw error.toApiException(DEFAULT_URL_LINK_FAIL_MESSAGE)
        }
    }

    fun friendlyError(error: Throwable, fallback: String = DEFAULT_URL_LINK_FAIL_MESSAGE): String =
        error.mapHttpFailureMessage(fallback)

    private companion object {
        const val DEFAULT_URL_LINK_FAIL_MESSAGE = "小程序链接生成失败，请稍后重试"
    }
}
