/*
 * Holds the detail page's private style constants and helpers that turn an info type number into a
 * title, a one-character badge and a badge colour pair, plus two tappable top-bar buttons. Info
 * type 1 selects the purchase-request variant, and every other value, including 0 or negative
 * numbers, falls back to the supply variant. Each button only passes taps to the caller's onClick.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R
import kotlin.Pair

private val PageBg = Color(0xFFF5F6F8)
private val DetailPrimaryGreen = Color(0xFF11B658)
private val DetailTopBarHeight = 48.dp
private val DetailTitleFontSize = 20.sp
private val DetailTitleLineHeight = 28.sp
// 标题内「供/求」角标为 16sp。
private val DetailTitleBadgeFontSize = 16.sp
private val DetailTitleBadgeLineHeight = 22.sp
private val DetailTitleBadgeCorner = 4.dp
private val DetailTitleBadgeHorizPadding = 2.dp
private val DetailTitleBadgeTopInset = 3.dp
private val DetailTitleIconGap = 2.dp

private fun detailInfoTypeTitle(infoType: Int): String =
    if (infoType == 1) "求购信息" else "供应信息"

/**
 * Follows the same rule as the title helper, so a type of 2 gives the supply badge character.
 */
private fun detailInfoTypeBadgeChar(infoType: Int): String =
    if (infoType == 1) "求" else "供"

// Returns the badge's (background, content) colours for an info type.
private fun detailInfoTypeBadgeColors(infoType: Int): Pair<Color, Color> =
    if (infoType == 1) {
        Color(0xFFFFF4E8) to Color(0xFFFF8A00)
    } else {
        Color(0xFFE6F4FF) to Color(0xFF1890FF)
    }

@Composable
private fun DetailTopPublishButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 36dp box gives a larger touch target than the 24dp icon, and centring leaves (36 - 24) /
    // 2 = 6dp on each side.
    Box(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The tint comes from the theme's primary colour rather than DetailPrimaryGreen, so it
        // follows the app theme.
        Icon(
            Icons.Default.Add,
            contentDescription = "发布",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
private fun DetailTopShareButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The drawable is not tinted, so it keeps its own colours, and Fit scaling keeps its
        // aspect ratio within 24dp.
        Image(
            painter = painterResource(R.drawable.share),
            contentDescription = "分享",
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit
        )
    }
}
