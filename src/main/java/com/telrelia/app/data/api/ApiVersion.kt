/*
 * Adds version and from query parameters to request URLs, either through an OkHttp interceptor or
 * for a plain string URL, leaving any existing values untouched.
 */
package com.telrelia.app.data.api

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

object ApiVersion {
    const val VERSION_PARAM = "version"
    const val FROM_PARAM = "from"
    const val FROM_VALUE = "android"

    val interceptor = Interceptor { chain ->
        val original = chain.request()
        val url = original.url.newBuilder()
        appendTo(url)
        chain.proceed(original.newBuilder().url(url.build()).build())
    }

    /**
     * Builds a snapshot to check each parameter, so a caller-supplied version or from is kept
     * rather than overwritten.
     */
    fun appendTo(url: HttpUrl.Builder): HttpUrl.Builder {
        val current = url.build()
        if (current.queryParameter(VERSION_PARAM) == null) {
            url.setQueryParameter(VERSION_PARAM, versionValue)
        }
        if (current.queryParameter(FROM_PARAM) == null) {
            url.setQueryParameter(FROM_PARAM, FROM_VALUE)
        }
        return url
    }

    fun appendTo(url: String): String {
        // Strings that do not parse as an HTTP URL are returned unchanged.
        val parsed = url.toHttpUrlOrNull() ?: return url
        return appendTo(parsed.newBuilder()).build().toString()
    }

    val versionValue: String
        get() = "1.0.0"
}
