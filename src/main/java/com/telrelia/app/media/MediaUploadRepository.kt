/*
 * Uploads images and videos to {base}/upload/media and deletes uploaded files there, preparing
 * each file first (images through UploadImageCompressor, videos through UploadVideoCompressor).
 * Also gives a local file a file: URI for use as an upload preview.
 */
package com.telrelia.app.media

import android.content.Context
import android.net.Uri
import com.telrelia.app.BuildConfig
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiEnvelope
import com.telrelia.app.data.api.ApiVersion
import com.telrelia.app.data.api.NetworkFailureInterceptor
import com.telrelia.app.data.api.UploadMediaData
import com.telrelia.app.data.api.allowUnsafeSslIfDev
import com.telrelia.app.data.api.parseEnvelopeMessage
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.Dns
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

fun File.toUploadPreviewUri(): Uri = Uri.fromFile(this)

/*
 * A kotlinx.serialization payload that wraps the URL strings under the key urls.
 */
@Serializable
private data class DeleteMediaBody(val urls: List<String>)

/** 图片/视频上传 */
object MediaUploadRepository {

    private val uploadGate = Mutex()

    private val preferIpv4Dns =
        object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                try {
                    val addresses =
                        CompletableFuture
                            .supplyAsync { Dns.SYSTEM.lookup(hostname) }
                            .get(5L, TimeUnit.SECONDS)
                    return addresses.sortedByDescending { it is Inet4Address }
                } catch (e: TimeoutException) {
                    throw UnknownHostException("DNS timeout: $hostname")
                } catch (e: Exception) {
                    val cause = e.cause
                    if (cause is IOException) {
                        throw cause
                    }
                    throw UnknownHostException(hostname)
                }
            }
        }

    private val imageClient =
        allowUnsafeSslIfDev(
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .callTimeout(90, TimeUnit.SECONDS)
                .dns(preferIpv4Dns)
                .addInterceptor(NetworkFailureInterceptor()),
        ).build()

    private val videoClient =
        allowUnsafeSslIfDev(
            OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .callTimeout(10, TimeUnit.MINUTES)
                .dns(preferIpv4Dns)
                .addInterceptor(NetworkFailureInterceptor()),
        ).build()

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun uploadImageFromUri(context: Context, uri: Uri): String =
        uploadFromUri(context, uri, "image").url

    suspend fun uploadVideoFromUri(context: Context, uri: Uri): String =
        uploadFromUri(context, uri, "video").url

    suspend fun uploadVideoWithCoverFromUri(context: Context, uri: Uri): UploadedMedia =
        uploadFromUri(context, uri, "video")

    private suspend fun readAccessToken(): String =
        withTimeoutOrNull(8_000L) {
            TelreliaApp.instance.tokenStore.snapshotAccessToken().takeIf { it.isNotBlank() }
                ?: TelreliaApp.instance.tokenStore.currentTokens().accessToken
        } ?: ""

    /** 删除已上传的远程文件 */
    suspend fun deleteUploadedUrls(urls: List<String>) {
        withContext(Dispatchers.IO) {
            uploadGate.withLock {
                deleteUploadedUrlsLocked(urls)
            }
        }
    }

    private suspend fun deleteUploadedUrlsLocked(urls: List<String>) {
        val keys = urls.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        if (keys.isEmpty()) return
        val token = readAccessToken()
        val base = BuildConfig.API_BASE_URL.trim().trimEnd('/')
        val body =
            json.encodeToString(DeleteMediaBody.serializer(), DeleteMediaBody(keys))
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        fun buildRequest(accessToken: String): Request =
            Request.Builder()
                .url(ApiVersion.appendTo("$base/upload/media"))
                .header("Connection", "close")
                .apply {
                    if (accessToken.isNotBlank()) {
                        addHeader("Authorization", "Bearer $accessToken")
                    }
                }
                .delete(body)
                .build()

        val unauthorizedClient = imageClient
        val response = unauthorizedClient.newCall(buildRequest(token)).execute()
        var text = response.body?.string().orEmpty()
        if (response.code == 401) {
            val refreshed = runBlocking { TelreliaApp.instance.apiClient.tryRefreshAccessToken() }
            if (refreshed != null && refreshed.accessToken.isNotBlank()) {
                text = unauthorizedClient.newCall(buildRequest(refreshed.accessToken)).execute()
                    .body?.string().orEmpty()
            }
        }
        val envelope = runCatching {
            json.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer()), text)
        }.getOrNull()
        if (envelope == null || envelope.status != 200) {
            error(envelope?.message?.trim().orEmpty())
        }
    }

    private data class PreparedUpload(
        val file: File,
        val format: UploadImageFormat,
        val deleteAfterUpload: Boolean,
    )

    fun snapshotUriForUpload(context: Context, uri: Uri, isVideo: Boolean): File {
        val appContext = context.applicationContext
        return if (isVideo) {
            copyUriToTempFile(appContext, uri, "")
        } else {
            UploadImageCompressor.prepareForUpload(appContext, uri).first
        }
    }

    private suspend fun uploadFromUri(
        context: Context,
        uri: Uri,
        mediaType: String,
    ): UploadedMedia = withContext(Dispatchers.IO) {
        uploadGate.withLock {
            val appContext = context.applicationContext
            val token = readAccessToken()
            val prepared = prepareUploadFile(appContext, uri, mediaType)
            val temp = prepared.file
            val format = prepared.format
            val uploadFileName = resolveUploadFileName(appContext, uri, format)

            try {
                return@withContext MediaUploadKeepAlive.withKeepAlive(appContext) {
                    uploadTempFile(
                        temp = temp,
                        uploadFileName = uploadFileName,
                        format = format,
                        mediaType = mediaType,
                        token = token,
                        allowRefreshRetry = true,
                    )
                }
            } finally {
                if (prepared.deleteAfterUpload) {
                    runCatching { temp.delete() }
                }
            }
        }
    }

    private suspend fun prepareUploadFile(context: Context, uri: Uri, mediaType: String): PreparedUpload {
        if (mediaType != "video") {
            reuseCachedUploadFile(context, uri)?.let { cached ->
                val format = runCatching { detectUploadImageFormat(context, Uri.fromFile(cached)) }
                    .getOrElse { UploadImageFormat(".jpg", "image/jpeg") }
                return PreparedUpload(file = cached, format = format, deleteAfterUpload = false)
            }
            val (file, format) = UploadImageCompressor.prepareForUpload(context, uri)
            return PreparedUpload(file = file, format = format, deleteAfterUpload = true)
        }

        val format = UploadImageFormat("", "video/mp4")
        val cached = reuseCachedUploadFile(context, uri)
        val source = cached ?: copyUriToTempFile(context, uri, format.ext)
        val compressed =
            runCatching { UploadVideoCompressor.prepareForUpload(context, source) }.getOrElse { source }
        if (compressed != source) {
            // 仅删除本次复制出的临时文件，复用的缓存文件保留
            if (cached == null) {
                runCatching { source.delete() }
            }
            return PreparedUpload(file = compressed, format = format, deleteAfterUpload = true)
        }
        return PreparedUpload(file = source, format = format, deleteAfterUpload = cached == null)
    }

    /** 复用 media_upload 缓存目录中已存在的非空文件 */
    private fun reuseCachedUploadFile(context: Context, uri: Uri): File? {
        if (uri.scheme != "file") return null
        val path = uri.path?.takeIf { it.isNotBlank() } ?: return null
        val file = File(path)
        val cacheRoot = com.telrelia.app.config.EnvStorage
            .cacheDir(context, "media_upload")
            .absolutePath
        if (!file.exists() || file.length() <= 0L) return null
        if (!file.absolutePath.startsWith(cacheRoot)) return null
        return file
    }

    private fun uploadTempFile(
        temp: File,
        uploadFileName: String,
        format: UploadImageFormat,
        mediaType: String,
        token: String,
        allowRefreshRetry: Boolean,
    ): UploadedMedia {
        val httpClient = if (mediaType == "video") videoClient else imageClient
        val body = temp.asRequestBody(format.mime.toMediaType())
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", uploadFileName, body)
            .build()

        val base = BuildConfig.API_BASE_URL.trim().trimEnd('/')
        fun buildRequest(accessToken: String): Request =
            Request.Builder()
                .url(ApiVersion.appendTo("$base/upload/media"))
                .header("Connection", "close")
                .apply {
                    if (accessToken.isNotBlank()) {
                        addHeader("Authorization", "Bearer $accessToken")
                    }
                }
                .post(multipart)
                .build()

        var response = httpClient.newCall(buildRequest(token)).execute()
        var responseBody = response.body?.string().orEmpty()

        if (response.code == 401 && allowRefreshRetry) {
            val refreshed = runBlocking { TelreliaApp.instance.apiClient.tryRefreshAccessToken() }
            if (refreshed != null && refreshed.accessToken.isNotBlank()) {
                response = httpClient.newCall(buildRequest(refreshed.accessToken)).execute()
                responseBody = response.body?.string().orEmpty()
            }
        }

        if (!response.isSuccessful) {
            error(parseEnvelopeMessage(responseBody, json).orEmpty())
        }

        val envelope =
            runCatching {
                json.decodeFromString(
                    ApiEnvelope.serializer(UploadMediaData.serializer()),
                    responseBody,
                )
            }.getOrNull() ?: error(parseEnvelopeMessage(responseBody, json).orEmpty())
        val data = envelope.data
        if (envelope.status != 200 || data == null || data.url.isNullOrBlank()) {
            error(envelope.message?.trim().orEmpty())
        }
        return UploadedMedia(
            url = data.url,
            coverUrl = data.cover_url?.trim().orEmpty(),
        )
    }

    private fun copyUriToTempFile(context: Context, uri: Uri, ext: String): File {
        val suffix = if (ext.startsWith(".")) ext else ".$ext"
        val dir = com.telrelia.app.config.EnvStorage.cacheDir(context, "media_upload")
        // A name of its own: two copies on one thread within a millisecond must not share a file.
        val temp = File.createTempFile("upload_", suffix, dir)
        try {
            val input = when {
                uri.scheme == "file" && !uri.path.isNullOrBlank() -> {
                    val file = File(uri.path!!)
                    if (!file.exists()) error("无法读取文件")
                    file.inputStream()
                }
                else -> context.contentResolver.openInputStream(uri)
                    ?: error("无法读取文件")
            }
            input.use { raw ->
                temp.outputStream().buffered(256 * 1024).use { output ->
                    raw.copyTo(output, bufferSize = 256 * 1024)
                    output.flush()
                }
            }
        } catch (e: Throwable) {
            runCatching { temp.delete() }
            throw e
        }
        if (!temp.exists() || temp.length() <= 0L) {
            temp.delete()
            error("无法读取文件")
        }
        return temp
    }
}
