/*
 * Draws a detail title that starts with a small rounded badge showing the info type. Both Texts
 * are stacked in a Box instead of a Row, so the title can wrap underneath the badge. The badge
 * text is measured first. Its width, plus padding and gap, becomes a first-line indent that shifts
 * only the title's opening line. The badge character and colors come from helpers keyed by
 * infoType.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The badge uses a smaller font and line height than the title, and the top inset pushes it down
 * within the title's first line.
 */
private val DetailTitleFontSize = 20.sp
private val DetailTitleLineHeight = 28.sp
private val DetailTitleBadgeFontSize = 16.sp
private val DetailTitleBadgeLineHeight = 22.sp
private val DetailTitleBadgeCorner = 4.dp
private val DetailTitleBadgeHorizPadding = 2.dp
private val DetailTitleBadgeTopInset = 3.dp
/** 徽章与标题首行正文之间的间隙 */
private val DetailTitleIconGap = 2.dp

/** 标题前类型图标，紧贴标题文本最前。 */
@Composable
private fun DetailTitleWithTypeIcon(
    infoType: Int,
    title: String,
    modifier: Modifier = Modifier,
) {
    val badge = detailInfoTypeBadgeChar(infoType)
    val (badgeBg, badgeFg) = detailInfoTypeBadgeColors(infoType)
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val badgeStyle = TextStyle(
        fontSize = DetailTitleBadgeFontSize,
        fontWeight = FontWeight.SemiBold,
        lineHeight = DetailTitleBadgeLineHeight,
    )
    // This is the width of the badge glyphs only, in pixels, and excludes the horizontal padding
    // added in the indent below.
    val badgeTextWidthPx = measurer.measure(
        text = badge,
        style = badgeStyle,
    ).size.width
    val badgeTextWidthDp = with(density) { badgeTextWidthPx.toDp() }
    // For example, a 14dp badge text gives 14 + 2×2 + 2 = 20dp, which is converted through the
    // density's font scale. The indent therefore follows the measured badge as the text size
    // changes.
    val firstLineIndentSp = with(density) {
        (badgeTextWidthDp +
                DetailTitleBadgeHorizPadding * 2 +
                DetailTitleIconGap
        ).toSp()
    }
    // Both children anchor at TopStart, so the full-width title is drawn under the badge's area.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // 与标题首行对齐
        Text(
            text = badge,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = DetailTitleBadgeTopInset)
                .clip(RoundedCornerShape(DetailTitleBadgeCorner))
                .background(color = badgeBg)
                .padding(horizontal = DetailTitleBadgeHorizPadding),
            color = badgeFg,
            style = badgeStyle,
        )
        // 首行留出徽章宽度，避免标题压在类型图标上；换行后从行首排
        Text(
            text = buildAnnotatedString {
                // Wrapped lines have no indent, so they start at the left edge below the badge.
                withStyle(
                    ParagraphStyle(
                        textIndent = TextIndent(
                            firstLine = firstLineIndentSp,
                            restLine = 0.sp,
                        ),
                    ),
                ) {
                    append(title)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF222222),
            fontSize = DetailTitleFontSize,
            fontWeight = FontWeight.SemiBold,
            lineHeight = DetailTitleLineHeight,
        )
    }
}
