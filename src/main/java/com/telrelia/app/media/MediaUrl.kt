/*
 * Turns raw media references into absolute URLs, picks list-size or large image variants, chooses
 * static cover images for lists, detail galleries and sharing, and formats list price, quantity,
 * date and city text. Most helpers start with resolveMediaUrl, which adds the origin from
 * mediaOrigin to relative paths. toListCoverUrl and toPreviewImageUrl then rewrite size markers in
 * the resolved URL. The cover pickers drop any candidate that isVideoLikeUrl accepts. All
 * functions are stateless and share only the precompiled regexes and the extension list.
 */
package com.telrelia.app.media

import android.content.Context
import android.net.Uri
import com.telrelia.app.BuildConfig
import com.telrelia.app.R
import com.telrelia.app.util.PositiveNumeric

private val VIDEO_EXTENSIONS = listOf("", "", "", "", "")
/**
 * Matches "/large" followed by a slash, underscore or dot, ignoring case, so "/large/a.jpg" and
 * "/large_x.png" match but "/largest" does not.
 */
private val LARGE_PATH = Regex("/large(?:/|_|\\.)", RegexOption.IGNORE_CASE)
private val SMALL_PATH = Regex("/small(?:/|_|\\.)", RegexOption.IGNORE_CASE)

/**
 * Absolute schemes pass through unchanged, protocol-relative "//host/x" gets https, and anything
 * else is joined to the origin. Example: with origin O, "img/a.png" becomes "O/img/a.png" and
 * "/img/a.png" becomes "O/img/a.png" without a doubled slash. Null or blank input gives an empty
 * result.
 */
fun resolveMediaUrl(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isEmpty()) return ""
    val origin = mediaOrigin()
    return when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) ||
            value.startsWith("content://", ignoreCase = true) ||
            value.startsWith("file://", ignoreCase = true) ||
            value.startsWith("android.resource:", ignoreCase = true) -> value
        value.startsWith("//") -> "https:$value"
        value.startsWith("/") -> "$origin$value"
        else -> "$origin/$value"
    }
}

fun companyDefaultCoverUri(context: Context): Uri =
    Uri.parse("android.resource://${context.packageName}/${R.drawable.company_default_square}")

fun userDefaultAvatarUri(context: Context): Uri =
    Uri.parse("android.resource://${context.packageName}/${R.drawable.user_default}")

/**
 * The bundled default drawable URI is used only when resolution comes out blank, that is, for
 * null, empty or whitespace input.
 */
fun resolveCompanyCoverUrl(context: Context, raw: String?): String =
    resolveMediaUrl(raw).trim().ifBlank { companyDefaultCoverUri(context).toString() }

fun resolveUserAvatarUrl(context: Context, raw: String?): String =
    resolveMediaUrl(raw).trim().ifBlank { userDefaultAvatarUri(context).toString() }

/**
 * Returns exactly the string from resolveCompanyCoverUrl, typed as Any.
 */
fun resolveCompanyCoverModel(context: Context, raw: String?): Any =
    resolveCompanyCoverUrl(context, raw)

// Uses the primary origin when configured, otherwise the fallback one.
private fun mediaOrigin(): String {
    // Surrounding whitespace is trimmed so the origin joins directly to the path in
    // resolveMediaUrl.
    val value = BuildConfig.API_BASE_URL
        .trim()
        .trimEnd(*charArrayOf())
    if (value.isNotEmpty()) return value
    return BuildConfig.API_BASE_URL.trim().trimEnd(*charArrayOf())
}

fun isVideoLikeUrl(url: String?): Boolean {
    // The value is lower-cased before matching, so the VIDEO_EXTENSIONS entries are compared
    // without regard to case. Null or blank input is never video-like.
    val value = url?.trim().orEmpty().lowercase()
    if (value.isEmpty()) return false
    return VIDEO_EXTENSIONS.any { value.contains(it) }
}

/**
 * The trimmed cover wins when it is non-blank and not video-like. Otherwise the first usable video
 * cover is returned. Both are converted to their list-size variant, and null means no candidate
 * qualified.
 */
fun firstStaticCoverUrl(coverUrl: String?, videoCoverUrls: List<String>?): String? {
    val effectiveCover = coverUrl?.trim().orEmpty()
    if (effectiveCover.isNotBlank() && !isVideoLikeUrl(effectiveCover)) {
        // If the list-size conversion comes out blank, the trimmed original is kept.
        return toListCoverUrl(effectiveCover).ifBlank { effectiveCover }
    }
    return videoCoverUrls.orEmpty()
        .mapNotNull { value -> value.trim().takeIf { it.isNotBlank() && !isVideoLikeUrl(it) } }
        .map { toListCoverUrl(it) }
        .firstOrNull { it.isNotBlank() && !isVideoLikeUrl(it) }
}

/**
 * True only when the main cover is missing or video-like and at least one video cover entry
 * qualifies, which is the same case where firstStaticCoverUrl falls back to videoCoverUrls.
 */
fun listCoverShowsPlay(coverUrl: String?, videoCoverUrls: List<String>?): Boolean {
    val effectiveCover = coverUrl?.trim().orEmpty()
    if (effectiveCover.isBlank() || isVideoLikeUrl(effectiveCover)) {
        return videoCoverUrls.orEmpty().any { value ->
            val trimmed = value.trim()
            trimmed.isNotBlank() && !isVideoLikeUrl(trimmed)
        }
    }
    return false
}

fun hasVideoCover(videoCoverUrls: List<String>?): Boolean =
    videoCoverUrls.orEmpty().any { value ->
        val trimmed = value.trim()
        trimmed.isNotBlank() && !isVideoLikeUrl(trimmed)
    }

fun isM3u8Url(url: String?): Boolean =
    url?.trim()?.lowercase()?.contains("") == true

fun isLocalMediaUri(url: String?): Boolean {
    val value = url?.trim().orEmpty()
    return value.startsWith("content://", ignoreCase = true) ||
        value.startsWith("file://", ignoreCase = true)
}

fun isGifLikeUrl(url: String?): Boolean =
    url?.trim()?.lowercase()?.contains(".gif") == true

/**
 * Both sides are compared in resolved form, so a relative and an absolute reference to the same
 * file count as equal. GIFs are never upgraded, and case is ignored.
 */
fun shouldUpgradePreviewQuality(placeholderUrl: String?, largeUrl: String?): Boolean {
    val placeholder = resolveMediaUrl(placeholderUrl)
    val large = resolveMediaUrl(largeUrl)
    if (placeholder.isBlank() || large.isBlank()) return false
    if (isGifLikeUrl(placeholder) || isGifLikeUrl(large)) return false
    return !placeholder.equals(large, ignoreCase = true)
}

private fun formatDisplayPrice(value: Double): String =
    if (!value.isFinite()) "" else PositiveNumeric.formatDecimalText(value)

/**
 * Two different bounds are joined with "~", while equal bounds or a single bound give one value. A
 * non-finite bound formats as empty, so (NaN, 5.0) gives "~" followed by the formatted 5.
 */
fun formatPrice(min: Double?, max: Double?): String = when {
    min == null && max == null -> ""
    min != null && max != null && min != max ->
        "${formatDisplayPrice(min)}~${formatDisplayPrice(max)}"
    else -> min?.let { "${formatDisplayPrice(it)}" }
        ?: max?.let { "${formatDisplayPrice(it)}" }
        ?: ""
}

fun listPriceText(min: Double?, max: Double?): String = formatPrice(min, max)

/**
 * Zero, negative, NaN or infinite quantities produce empty text.
 */
fun listQuantityText(quantity: Double?): String =
    if (quantity == null || !quantity.isFinite() || quantity <= 0.0) ""
    else "${formatDisplayPrice(quantity)}"

fun listUpdatedAtText(raw: String?): String {
    val formatted = formatListUpdatedDate(raw)
    return formatted.takeIf(String::isNotBlank)?.let { "$it" }.orEmpty()
}

/**
 * The first pattern captures a leading region ending in one of three fixed suffixes, then a unit
 * ending in a fixed suffix, and returns both joined. Next comes any match of the second pattern.
 * Otherwise the trimmed address is returned as is.
 */
fun addressToCityText(raw: String?): String {
    val address = raw?.trim().orEmpty()
    if (address.isBlank()) return ""

    Regex("^(.+?(?:\u7701|\u81ea\u6cbb\u533a|\u7279\u522b\u884c\u653f\u533a))(.+?\u5e02)")
        .find(address)
        ?.let { match ->
            val (province, city) = match.destructured
            return "$province$city"
        }

    Regex("")
        .find(address)
        ?.value
        ?.let { unit -> return unit }

    return address
}

/**
 * Any time part after a space or 'T' is dropped, the rest is split on '-', '.' or '/', and the
 * last two parts become a month-day pair. Example: "x-7-5 12:00" gives parts x, 7, 5 and then
 * "07-05".
 */
private fun formatListUpdatedDate(raw: String?): String {
    val text = raw?.trim().orEmpty()
    if (text.isBlank()) return ""
    if (Regex("").matches(text)) return text

    val parts = text
        .substringBefore(' ')
        .substringBefore('T')
        .split('-', '.', '/')
        .filter(String::isNotBlank)
    // With fewer than three parts the input is returned unchanged.
    if (parts.size < 3) return text
    // takeLast(2) and take(2) limit each field to two characters before zero-padding.
    return "${parts[parts.lastIndex - 1].takeLast(2).padStart(2, '0')}-${parts.last().take(2).padStart(2, '0')}"
}

/**
 * A medium or small variant is rewritten to large, and medium is checked before small. replace
 * swaps every occurrence of the marker anywhere in the URL, including the host or the file name.
 */
fun toPreviewImageUrl(url: String?): String {
    val resolved = resolveMediaUrl(url)
    if (resolved.isBlank() || isVideoLikeUrl(resolved) || isGifLikeUrl(resolved)) return resolved
    return when {
        LARGE_PATH.containsMatchIn(resolved) || resolved.contains("_large.", ignoreCase = true) -> resolved
        resolved.contains("medium", ignoreCase = true) ->
            resolved.replace("medium", "large", ignoreCase = true)
        SMALL_PATH.containsMatchIn(resolved) || resolved.contains("_small.", ignoreCase = true) ->
            resolved.replace("small", "large", ignoreCase = true)
        else -> resolved
    }
}

/**
 * This is the list-size counterpart of toPreviewImageUrl. Only URLs with a large marker change,
 * and every "large" in them becomes "medium".
 */
fun toListCoverUrl(url: String?): String {
    val resolved = resolveMediaUrl(url)
    if (resolved.isBlank() || isVideoLikeUrl(resolved) || isGifLikeUrl(resolved)) return resolved
    return if (LARGE_PATH.containsMatchIn(resolved) || resolved.contains("_large.", ignoreCase = true)) {
        resolved.replace("large", "medium", ignoreCase = true)
    } else {
        resolved
    }
}

fun buildDetailMediaPreviewItems(
    videoUrls: List<String>,
    imageUrls: List<String>?,
    videoCoverUrls: List<String>? = null,
): List<DetailMediaPreviewItem> {
    // Video i takes its poster from videoCoverUrls[i] when that entry is usable, preferring the
    // resolved form and falling back to the trimmed raw value. The video URL itself is kept as
    // given. Videos come before images in the result.
    val videoItems = videoUrls.mapIndexed { index, url ->
        val videoCoverUrl = videoCoverUrls?.getOrNull(index)?.trim()
        DetailMediaPreviewItem.Video(
            url = url,
            poster = videoCoverUrl
                ?.takeIf { it.isNotBlank() && !isVideoLikeUrl(it) }
                ?.let(::resolveMediaUrl)
                ?.takeIf { it.isNotBlank() }
                ?: videoCoverUrl?.takeIf { it.isNotBlank() && !isVideoLikeUrl(it) },
        )
    }
    val imageItems = buildDetailDisplayImages(imageUrls).map { image ->
        DetailMediaPreviewItem.Image(
            display = image.display,
            preview = image.preview,
        )
    }
    return videoItems + imageItems
}

/**
 * Each kept image gets a list-size display URL and a large preview URL, both derived from the same
 * raw value. Blank and video-like entries are dropped.
 */
fun buildDetailDisplayImages(imageUrls: List<String>?): List<DetailDisplayImage> =
    imageUrls.orEmpty()
        .map(String::trim)
        .filter { it.isNotBlank() && !isVideoLikeUrl(it) }
        .mapNotNull { raw ->
            val display = toListCoverUrl(raw)
            if (display.isBlank()) null else DetailDisplayImage(
                display = display,
                preview = toPreviewImageUrl(raw),
            )
        }

// Candidates in priority order: cover, then images, then the settings fallback.
fun pickShareCoverImageUrl(
    coverUrl: String?,
    imageUrls: List<String>?,
    settingFallback: String? = null,
): String? = sequence<String?> {
    yield(coverUrl)
    imageUrls.orEmpty().forEach { yield(it) }
    yield(settingFallback)
}.mapNotNull { it?.trim()?.takeIf { value -> value.isNotBlank() && !isVideoLikeUrl(value) } }
    .firstOrNull()

fun pickInfoShareCoverImageUrl(
    coverUrl: String?,
    settingFallback: String? = null,
    videoCoverUrls: List<String>? = null,
): String? = firstStaticCoverUrl(coverUrl, videoCoverUrls) ?: settingFallback?.trim()?.takeIf {
    it.isNotBlank() && !isVideoLikeUrl(it)
}
