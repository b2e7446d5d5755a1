/*
 * Draws prices and short detail labels, and shrinks their font so the text fits a given width.
 * Prices go through buildPriceAnnotatedString, which draws the ¥ sign smaller than the digits. The
 * measure functions lay text out as one unwrapped line with the same styles the composables draw
 * with. The resolve functions lower the size one whole sp at a time until the text fits. The
 * AutoSize composables remember the chosen size, keyed on the text and the limits, and pass it to
 * PriceText or DetailMetaText.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

val PriceRed = Color(0xFFFF3333)
val PriceDetailNumberSize = 22.sp
val PriceDetailQuantitySize = 18.sp
val PriceListNumberSize = 14.sp
val PriceMinNumberSize = 8.sp
val DetailMetaTextColor = Color(0xFF222222)
/**
 * Size of the ¥ sign relative to the digits: at the 22sp detail size the sign is drawn at 22 ×
 * 0.62 = 13.64sp.
 */
private const val PriceSymbolScale = 0.62f

/**
 * Drawing and measuring share this style, so a width measured here matches what PriceText renders;
 * switching off font padding keeps the line box tight around the bold digits.
 */
private fun priceTextStyle(fontSize: TextUnit, color: Color): TextStyle {
    return TextStyle(
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
}

/**
 * measureMetaTextWidth and DetailMetaText both use this style, so the fitted size matches the
 * drawn label.
 */
private fun metaTextStyle(fontSize: TextUnit, color: Color = DetailMetaTextColor): TextStyle {
    return TextStyle(
        color = color,
        fontSize = fontSize
    )
}

/**
 * Styles each character separately: the ¥ sign gets the scaled-down size and a small downward
 * baseline shift, and every other character gets numberFontSize.
 */
fun buildPriceAnnotatedString(
    price: String,
    numberFontSize: TextUnit,
    color: Color = PriceRed
): AnnotatedString {
    val symbolFontSize = numberFontSize * PriceSymbolScale
    return buildAnnotatedString {
        price.forEach { char ->
            if (char == '\u00a5') {
                withStyle(SpanStyle(fontSize = symbolFontSize, baselineShift = BaselineShift(-0.06f))) {
                    append(char)
                }
            } else {
                withStyle(SpanStyle(fontSize = numberFontSize)) {
                    append(char)
                }
            }
        }
    }
}

/**
 * Returns the pixel width of the styled price laid out as one unwrapped line, so the result is the
 * full width even when it is wider than the caller's slot.
 */
fun measurePriceTextWidth(
    textMeasurer: TextMeasurer,
    text: String,
    numberFontSize: TextUnit
): Int {
    return textMeasurer.measure(
        text = buildPriceAnnotatedString(text, numberFontSize),
        style = priceTextStyle(numberFontSize, PriceRed),
        maxLines = 1,
        softWrap = false
    ).size.width
}

/**
 * Searches from the largest whole sp size down to the smallest and returns the first size whose
 * one-line width is at most maxWidthPx. Example: with limits of 22sp and 8sp, a price that is
 * 230px wide at 22sp and 205px at 21sp gets 21sp in a 210px slot. If no size fits, minFontSize is
 * returned and the text still overflows.
 */
fun resolvePriceFontSize(
    textMeasurer: TextMeasurer,
    text: String,
    maxWidthPx: Int,
    maxFontSize: TextUnit = PriceDetailNumberSize,
    minFontSize: TextUnit = PriceMinNumberSize
): TextUnit {
    // Blank text, or a width that is zero or negative, skips measuring and keeps the largest size.
    if (text.isBlank() || maxWidthPx <= 0) return maxFontSize
    // Sizes are truncated to whole sp, so a 14.5sp maximum is tried first as 14sp.
    val maxSizeInt = maxFontSize.value.toInt()
    val minSizeInt = minFontSize.value.toInt()
    if (minSizeInt > maxSizeInt) return minFontSize
    for (sizeInt in maxSizeInt downTo minSizeInt) {
        val fontSize = sizeInt.sp
        if (measurePriceTextWidth(textMeasurer, text, fontSize) <= maxWidthPx) {
            return fontSize
        }
    }
    return minFontSize
}

/**
 * Measures one unwrapped line like measurePriceTextWidth, but with the plain label style and no
 * per-character spans.
 */
fun measureMetaTextWidth(
    textMeasurer: TextMeasurer,
    text: String,
    fontSize: TextUnit
): Int {
    return textMeasurer.measure(
        text = text,
        style = metaTextStyle(fontSize),
        maxLines = 1,
        softWrap = false
    ).size.width
}

/**
 * Follows the same steps as resolvePriceFontSize, but starts from the 18sp label size and measures
 * with the label style.
 */
fun resolveMetaTextFontSize(
    textMeasurer: TextMeasurer,
    text: String,
    maxWidthPx: Int,
    maxFontSize: TextUnit = PriceDetailQuantitySize,
    minFontSize: TextUnit = PriceMinNumberSize
): TextUnit {
    if (text.isBlank() || maxWidthPx <= 0) return maxFontSize
    val maxSizeInt = maxFontSize.value.toInt()
    val minSizeInt = minFontSize.value.toInt()
    if (minSizeInt > maxSizeInt) return minFontSize
    for (sizeInt in maxSizeInt downTo minSizeInt) {
        val fontSize = sizeInt.sp
        if (measureMetaTextWidth(textMeasurer, text, fontSize) <= maxWidthPx) {
            return fontSize
        }
    }
    return minFontSize
}

/**
 * Instead of comparing widths, lays the text out at maxWidthPx wide with maxLines lines. It
 * accepts the first whole sp size, counting down, at which the layout reports no visual overflow,
 * meaning all the text fits without being cut off. Each trial copies the caller's style, so the
 * weight and color stay the same.
 */
fun resolveMultiLineTextFontSize(
    textMeasurer: TextMeasurer,
    text: String,
    maxWidthPx: Int,
    maxLines: Int,
    maxFontSize: TextUnit,
    minFontSize: TextUnit,
    style: TextStyle
): TextUnit {
    if (text.isBlank() || maxWidthPx <= 0) return maxFontSize
    val maxSizeInt = maxFontSize.value.toInt()
    val minSizeInt = minFontSize.value.toInt()
    if (minSizeInt > maxSizeInt) return minFontSize
    for (sizeInt in maxSizeInt downTo minSizeInt) {
        val fontSize = sizeInt.sp
        val measured = textMeasurer.measure(
            text = text,
            style = style.copy(fontSize = fontSize),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
            constraints = Constraints(maxWidth = maxWidthPx)
        )
        if (!measured.hasVisualOverflow) return fontSize
    }
    return minFontSize
}

@Composable
fun AutoSizeMultiLineText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = 2,
    maxFontSize: TextUnit = 18.sp,
    minFontSize: TextUnit = 12.sp,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    overflow: TextOverflow = TextOverflow.Ellipsis
) {
    // Blank text draws nothing, so no measurer or layout box is created.
    if (text.isBlank()) return

    val textMeasurer = rememberTextMeasurer()
    val baseStyle = TextStyle(
        color = color,
        fontSize = maxFontSize,
        fontWeight = fontWeight
    )

    // BoxWithConstraints supplies the incoming max width, which becomes the wrap width for the
    // trial layouts.
    BoxWithConstraints(modifier = modifier) {
        // The search runs again only when a key changes; color, fontWeight and maxFontSize are
        // keys, so the remembered size always matches the current baseStyle.
        val resolvedFontSize = remember(
            text,
            constraints.maxWidth,
            maxLines,
            maxFontSize,
            minFontSize,
            color,
            fontWeight
        ) {
            resolveMultiLineTextFontSize(
                textMeasurer = textMeasurer,
                text = text,
                maxWidthPx = constraints.maxWidth,
                maxLines = maxLines,
                maxFontSize = maxFontSize,
                minFontSize = minFontSize,
                style = baseStyle
            )
        }

        // Drawn with the same maxLines as the search, so the text fits at the chosen size; at
        // minFontSize it may still end with the given overflow.
        Text(
            text = text,
            overflow = overflow,
            maxLines = maxLines,
            style = baseStyle.copy(fontSize = resolvedFontSize)
        )
    }
}

@Composable
fun DetailMetaText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = PriceDetailQuantitySize,
    color: Color = DetailMetaTextColor,
    maxLines: Int = 1
) {
    if (text.isBlank()) return

    // Wrapping is turned off only for single-line labels, so such a label stays on one line.
    Text(
        text = text,
        modifier = modifier,
        softWrap = maxLines != 1,
        maxLines = maxLines,
        style = metaTextStyle(fontSize, color)
    )
}

/**
 * The caller supplies the width in pixels and the measurer; the fitted size goes to a one-line
 * DetailMetaText that fills the available width.
 */
@Composable
fun AutoSizeDetailMetaText(
    text: String,
    maxWidthPx: Int,
    textMeasurer: TextMeasurer,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit = PriceDetailQuantitySize,
    minFontSize: TextUnit = PriceMinNumberSize,
    color: Color = DetailMetaTextColor
) {
    // color is not a key because it does not change the measured width.
    val resolvedFontSize = remember(
        text,
        maxWidthPx,
        maxFontSize,
        minFontSize
    ) {
        resolveMetaTextFontSize(
            textMeasurer = textMeasurer,
            text = text,
            maxWidthPx = maxWidthPx,
            maxFontSize = maxFontSize,
            minFontSize = minFontSize
        )
    }

    DetailMetaText(
        text = text,
        modifier = modifier.fillMaxWidth(),
        fontSize = resolvedFontSize,
        color = color,
        maxLines = 1
    )
}

/**
 * The TextStyle sets the color and bold weight, while the spans set per-character sizes; maxLines
 * defaults to unlimited, which also turns wrapping on.
 */
@Composable
fun PriceText(
    text: String,
    modifier: Modifier = Modifier,
    numberFontSize: TextUnit = PriceListNumberSize,
    color: Color = PriceRed,
    maxLines: Int = Int.MAX_VALUE
) {
    if (text.isBlank()) return

    Text(
        text = buildPriceAnnotatedString(text, numberFontSize, color),
        modifier = modifier,
        softWrap = maxLines != 1,
        maxLines = maxLines,
        style = priceTextStyle(numberFontSize, color)
    )
}

/**
 * Resolves the size against maxWidthPx, measuring with PriceRed, which gives the same width for
 * any color, then draws the price on one line.
 */
@Composable
fun AutoSizePriceText(
    text: String,
    maxWidthPx: Int,
    textMeasurer: TextMeasurer,
    modifier: Modifier = Modifier,
    maxFontSize: TextUnit = PriceDetailNumberSize,
    minFontSize: TextUnit = PriceMinNumberSize,
    color: Color = PriceRed
) {
    val resolvedFontSize = remember(
        text,
        maxWidthPx,
        maxFontSize,
        minFontSize
    ) {
        resolvePriceFontSize(
            textMeasurer = textMeasurer,
            text = text,
            maxWidthPx = maxWidthPx,
            maxFontSize = maxFontSize,
            minFontSize = minFontSize
        )
    }

    PriceText(
        text = text,
        modifier = modifier,
        numberFontSize = resolvedFontSize,
        color = color,
        maxLines = 1
    )
}
