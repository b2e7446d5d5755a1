/*
 * Turns request failures into short user-facing text and structured ApiException values. A
 * Throwable's cause chain is walked to find cancellations first and then connection-level
 * failures. Connection failures become one of two fixed messages, chosen by whether the device has
 * an active network with internet capability right now. HTTP error bodies are read once through a
 * weak cache and decoded as an ApiEnvelope, whose message and data.error fields feed both
 * mapHttpFailureMessage and toApiException. Raw status lines and snake_case codes are dropped in
 * favour of a caller-supplied fallback.
 */
package com.telrelia.app.data.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.telrelia.app.TelreliaApp
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

const val NETWORK_UNAVAILABLE_MESSAGE = "网络暂时不可用，请检查网络"
const val SERVER_UNREACHABLE_MESSAGE = "连接不上服务器"
const val NETWORK_TOAST_MIN_INTERVAL_MS = 30_000L

/**
 * A lenient decoder that ignores unknown keys, so envelopes with extra fields or loosely formatted
 * JSON still decode. All parsing in this file shares it.
 */
private val errorJson = Json { ignoreUnknownKeys = true; isLenient = true }

/** OkHttp/Android 常见英文提示。 */
private val networkFailureMessageHints = listOf(
    "Failed to connect",
    "Unable to resolve host",
    "Unable to resolve",
    "No address associated",
    "Connection refused",
    "Connection reset",
    "Connection timed out",
    "connect timed out",
    "timeout",
    "Network is unreachable",
    "Software caused connection abort",
    "Cleartext HTTP traffic",
    "SSLHandshakeException",
    "SSL handshake",
    "failed to connect",
)

/**
 * [HttpException] 的 errorBody 只能 string() 一次。
 * 用弱引用缓存，避免 toApiException 等多处各读一次。
 */
private val httpErrorBodyCache = Collections.synchronizedMap(WeakHashMap<HttpException, String>())

/**
 * This is an exact match after trimming, so text this file has already produced is recognised and
 * passed through unchanged.
 */
fun isUserFacingNetworkHint(message: String?): Boolean {
    val msg = message?.trim().orEmpty()
    return msg == NETWORK_UNAVAILABLE_MESSAGE || msg == SERVER_UNREACHABLE_MESSAGE
}

fun looksLikeNetworkFailureMessage(message: String?): Boolean {
    val msg = message?.trim().orEmpty()
    if (msg.isBlank()) return false
    if (isUserFacingNetworkHint(msg)) return true
    // Matching is by case-insensitive substring, so any message containing "timeout", such as
    // "SocketTimeoutException: timeout", counts as a network failure.
    return networkFailureMessageHints.any { hint ->
        msg.contains(hint, ignoreCase = true)
    }
}

/** 协程取消 / OkHttp Call canceled / Socket closed（沿 cause 链最多查 8 层）。 */
fun isCallCanceled(error: Throwable): Boolean {
    // The walk stops after 8 levels, so it always ends even on a very long or looping cause chain.
    var current: Throwable? = error
    var depth = 0
    while (current != null && depth < 8) {
        if (current is CancellationException) return true
        val msg = current.message.orEmpty()
        if (msg.equals("Canceled", ignoreCase = true)) return true
        if (msg.equals("Socket closed", ignoreCase = true)) return true
        // A SocketException whose message merely contains "closed", such as "Socket is closed", is
        // treated as a cancellation, not as a network failure.
        if (current is SocketException && msg.contains("closed", ignoreCase = true)) return true
        current = current.cause
        depth++
    }
    return false
}

/** 已连上服务器但业务失败（HttpException）不算网络故障。 */
fun isTransientNetworkFailure(error: Throwable): Boolean {
    // Cancellation is checked first, so a canceled call that surfaces as a SocketException is
    // never reported as a network problem.
    if (isCallCanceled(error)) return false
    var current: Throwable? = error
    var depth = 0
    while (current != null && depth < 8) {
        // An HttpException anywhere in the chain means the server answered. The walk returns false
        // even if a deeper cause looks like a connection error.
        if (current is HttpException) return false
        when (current) {
            is UnknownHostException,
            is ConnectException,
            is NoRouteToHostException,
            is SocketTimeoutException,
            is SocketException,
            is InterruptedIOException,
            -> return true
            is IOException -> if (looksLikeNetworkFailureMessage(current.message)) return true
        }
        // Exceptions that are not IOExceptions, such as a wrapping RuntimeException, still count
        // when their message matches a hint. Otherwise the walk moves on to the cause.
        if (looksLikeNetworkFailureMessage(current.message)) return true
        current = current.cause
        depth++
    }
    return false
}

fun userFacingNetworkMessage(error: Throwable): String? {
    if (!isTransientNetworkFailure(error)) return null
    // Device connectivity is read at call time, so the same error can give different text as the
    // network state changes.
    return if (isDeviceNetworkOffline()) NETWORK_UNAVAILABLE_MESSAGE else SERVER_UNREACHABLE_MESSAGE
}

/**
 * 有 activeNetwork 且具备 INTERNET 能力 → 很大概率是服务器/中转不可达，而非本机断网。
 */
private fun isDeviceNetworkOffline(): Boolean {
    // No active network, or one without capabilities or without INTERNET, counts as offline. Any
    // exception while querying gives false, which selects the server-unreachable message.
    return runCatching {
        val mgr = TelreliaApp.instance.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager
        val network = mgr?.activeNetwork ?: return@runCatching true
        val caps = mgr.getNetworkCapabilities(network)
        caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)
}

/**
 * Blank input gives "", while fixed hints and ordinary text come back trimmed. Only text that
 * looks like a network failure, such as "connect timed out", is replaced by one of the two fixed
 * messages.
 */
fun sanitizeUserFacingErrorMessage(message: String?): String {
    val trimmed = message?.trim().orEmpty()
    if (trimmed.isBlank()) return ""
    if (isUserFacingNetworkHint(trimmed)) return trimmed
    if (!looksLikeNetworkFailureMessage(trimmed)) return trimmed
    return if (isDeviceNetworkOffline()) NETWORK_UNAVAILABLE_MESSAGE else SERVER_UNREACHABLE_MESSAGE
}

/**
 * Any decode failure, including a non-JSON body such as an HTML error page, gives null, and so
 * does a whitespace-only message. The return inside runCatching exits the whole function.
 */
fun parseEnvelopeMessage(raw: String, json: Json = errorJson): String? =
    runCatching {
        if (raw.isBlank()) return null
        json.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer().nullable), raw)
            .message?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull()

/**
 * The body comes from the cache, so this still works after parseHttpEnvelopeErrorCode or
 * toApiException has already consumed it.
 */
fun parseHttpEnvelopeMessage(error: HttpException): String? =
    runCatching { parseEnvelopeMessage(peekHttpErrorBody(error)) }.getOrNull()

fun parseHttpEnvelopeErrorCode(error: HttpException): String? =
    runCatching {
        val raw = peekHttpErrorBody(error)
        if (raw.isBlank()) return null
        val env = errorJson.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer().nullable), raw)
        // data must be an object holding a primitive "error". An array, a null data or an
        // object-valued error makes jsonObject or jsonPrimitive throw, and runCatching turns that
        // into null.
        env.data?.jsonObject?.get("error")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull()

private fun peekHttpErrorBody(error: HttpException): String =
    httpErrorBodyCache.getOrPut(error) {
        runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
    }

fun isRawHttpStatusMessage(message: String?): Boolean {
    val trimmed = message?.trim().orEmpty()
    // Blank text counts as raw so that callers skip it and use their fallback.
    if (trimmed.isBlank()) return true
    if (trimmed.matches(Regex("^HTTP\\s*\\d{3}\\b.*", RegexOption.IGNORE_CASE))) return true
    if (trimmed.matches(Regex("^\\d{3}$"))) return true
    if (trimmed.matches(Regex("^\\d{3}\\s+\\S.*"))) return true
    val lower = trimmed.lowercase()
    // The lowercased text is compared exactly with common reason phrases, so "Not Found" matches
    // but "Page not found" does not.
    return lower in setOf(
        "internal server error",
        "bad request",
        "conflict",
        "too many requests",
        "service unavailable",
        "not found",
        "unauthorized",
        "forbidden",
        "gateway timeout",
        "bad gateway",
    )
}

/** 请求失败 → 用户可读提示：依次尝试网络故障、业务错误码、服务端消息，否则用 [fallback]。 */
fun mapHttpFailureMessage(
    error: Throwable,
    fallback: String,
    refundStaleHint: RefundStaleHint = RefundStaleHint.Refresh,
): String {
    // A canceled request shows the fallback rather than a network message.
    if (isCallCanceled(error)) return fallback
    userFacingNetworkMessage(error)?.let { return it }
    // A known business code wins over any message text in the envelope.
    mapBusinessErrorCodeMessage(error, refundStaleHint)?.let { return it }
    if (error is HttpException) {
        val envelopeMsg = parseHttpEnvelopeMessage(error)?.trim().orEmpty()
        // For example, an envelope message of "not_found" is rejected as a code, and the fallback
        // is returned.
        if (envelopeMsg.isNotBlank() && !isRawHttpStatusMessage(envelopeMsg) && !looksLikeErrorCode(envelopeMsg)) {
            return envelopeMsg
        }
    } else {
        val msg = error.message?.trim().orEmpty()
        if (looksLikeNetworkFailureMessage(msg)) {
            // This branch is reached when the cause chain holds an HttpException.
            // userFacingNetworkMessage then gives null, so the server-unreachable message is used.
            return userFacingNetworkMessage(error) ?: SERVER_UNREACHABLE_MESSAGE
        }
        if (msg.isNotBlank() && !isRawHttpStatusMessage(msg) && !looksLikeErrorCode(msg)) {
            return msg
        }
    }
    return fallback
}

/** [mapHttpFailureMessage] 的扩展写法：`error.mapHttpFailureMessage("加载失败")`。 */
@JvmName("mapHttpFailureMessageOf")
fun Throwable.mapHttpFailureMessage(
    fallback: String,
    refundStaleHint: RefundStaleHint = RefundStaleHint.Refresh,
): String = mapHttpFailureMessage(this, fallback, refundStaleHint)

private fun looksLikeErrorCode(message: String): Boolean {
    val trimmed = message.trim()
    if (trimmed.isEmpty()) return false
    // Only lowercase letters, digits and '_' are allowed, so "refund_changed" is a code and
    // "Refund" is not. CJK characters are not lowercase, so Chinese messages never count as codes.
    return trimmed.all { ch -> ch.isLowerCase() || ch == '_' || ch.isDigit() }
}

/**
 * An ApiException already carries its code, while an HttpException has to be decoded from its
 * body. Blank codes become null.
 */
private fun resolveHttpErrorCode(error: Throwable): String? =
    when (error) {
        is ApiException -> error.errorCode?.trim()?.takeIf { it.isNotEmpty() }
        is HttpException -> parseHttpEnvelopeErrorCode(error)?.trim()?.takeIf { it.isNotEmpty() }
        else -> null
    }

fun mapBusinessErrorCodeMessage(
    error: Throwable,
    refundStaleHint: RefundStaleHint = RefundStaleHint.Refresh,
): String? {
    val code = resolveHttpErrorCode(error) ?: return null
    // refundStaleHint only changes the wording of the two refund codes. An unknown code gives
    // null, so mapHttpFailureMessage moves on to the message text.
    return when (code) {
        "refund_snapshot_required" -> when (refundStaleHint) {
            RefundStaleHint.GoBack -> "请返回后重试"
            RefundStaleHint.Refresh -> "请刷新后重试"
        }
        "refund_changed" -> when (refundStaleHint) {
            RefundStaleHint.GoBack -> "退款单已更新，请返回查看后操作"
            RefundStaleHint.Refresh -> "退款单已更新，请刷新后操作"
        }
        "snapshot_required" -> "请刷新后重试"
        "not_creator" -> "仅企业创建人可删除企业"
        "creator_cannot_unbind" -> "企业创建人不能解绑，请直接删除企业"
        "company_not_found" -> "企业不存在或已被删除"
        "company_has_information" -> "请先处理该企业的供求信息后再删除"
        "invalid_company_id" -> "企业信息无效，请刷新后重试"
        "entity_changed" -> "数据已更新，请刷新后重试"
        else -> null
    }
}

/** 由错误响应体生成 [ApiException]（含 message、errorCode 与 data）。 */
fun HttpException.toApiException(fallback: String): ApiException {
    val raw = peekHttpErrorBody(this)
    // An empty or unreadable body gives an exception with only the fallback and the HTTP status.
    if (raw.isBlank()) return ApiException(fallback, code())

    val envelope = runCatching {
        errorJson.decodeFromString(ApiEnvelope.serializer(JsonElement.serializer().nullable), raw)
    }.getOrNull()

    // An envelope message that is blank or a raw status line is replaced by fallback.
    val message = envelope?.message?.trim()?.takeIf { it.isNotBlank() && !isRawHttpStatusMessage(it) }
        ?: fallback
    val dataObj = envelope?.data

    val code = runCatching {
        dataObj?.jsonObject?.get("error")?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotBlank() }
    }.getOrNull()

    val payload = runCatching {
        when {
            dataObj == null -> null
            // An account-selection payload is built when the error code is need_select_account or
            // data.need_select_account equals 1. Any failure along the way gives a null payload.
            code == "need_select_account" ||
                runCatching { dataObj.jsonObject["need_select_account"]?.jsonPrimitive?.intOrNull == 1 }
                    .getOrDefault(false) -> {
                val jo = dataObj.jsonObject
                // The account list is read from "accounts" or else "items". If neither is present,
                // the whole data object is decoded as PhoneAccountsData.
                val accountsArr = jo["accounts"] ?: jo["items"]
                if (accountsArr != null) {
                    PhoneAccountsData(
                        errorJson.decodeFromJsonElement(ListSerializer(PhoneAccountItem.serializer()), accountsArr),
                        0,
                    )
                } else {
                    errorJson.decodeFromJsonElement(PhoneAccountsData.serializer(), dataObj)
                }
            }
            else -> null
        }
    }.getOrNull()

    // A decoded payload without an explicit code still gets need_select_account, so callers can
    // branch on errorCode alone.
    val resolvedCode = code ?: if (payload != null) "need_select_account" else null
    // data is kept only when it is a JSON object. An array, a primitive or JSON null makes
    // jsonObject throw, which gives null.
    val resolvedData = runCatching { dataObj?.jsonObject }.getOrNull()

    return ApiException(
        message,
        code(),
        resolvedCode,
        payload,
        resolvedData,
    )
}

fun ApiException.openOrders(): AccountCancelOpenOrdersData? {
    // This reads the data object stored by toApiException. A wrong code, missing data or a decode
    // failure all give null.
    if (errorCode != "open_orders") return null
    val payload = data ?: return null
    return runCatching {
        errorJson.decodeFromJsonElement(AccountCancelOpenOrdersData.serializer(), payload)
    }.getOrNull()
}
