/*
 * Draws a full-screen picker for what kind of listing to publish. A hero image with tinted
 * overlays sits at the top, and a column is laid over it. The column holds a benefit header, two
 * option cards and a close button. The hero's height is the status-bar inset plus HeroHeight. The
 * column uses statusBarsPadding and then HeroHeight plus 4dp of top padding, so the header always
 * starts just below the image, whatever the inset. The screen keeps no state: a card calls
 * onNavigate with 0 or 1, and the × calls onBack.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R

/**
 * Shared palette. The green and light-green shades are used by the option cards, the yellow shades
 * by the benefit tags and the hero tint, and the gray by the hero's ambient overlay.
 */
private val OptionGreen = Color(0xFF2F9D6A)
private val OptionGreenLight = Color(0xFF57AF83)
private val OptionBg = Color(0xFFEAF9F2)
private val OptionBorder = Color(0xFFBDEBD8)
private val AccentYellow = Color(0xFFFFC300)
private val TagYellowBg = Color(0xFFFFF4CC)
private val TagYellowBorder = Color(0xFFFFC300)
private val TagYellowText = Color(0xFF8A6A00)
private val IndustrialGray = Color(0xFF5C6670)

/**
 * This height is used twice: once in heroTotal and once in the header's top padding. If only one
 * is changed, the header and the image stop lining up.
 */
private val HeroHeight = 220.dp

@Composable
fun PublishSelectScreen(
    onBack: () -> Unit,
    onNavigate: (type: Int) -> Unit,
) {
    // Worked example: with a 24dp status-bar inset, heroTotal is 24 + 220 = 244dp. That covers the
    // area under the status bar plus the visible image.
    val statusTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val heroTotal = statusTop + HeroHeight

    // Box stacks its children in declaration order. The hero is drawn first, and the content
    // Column is drawn on top of it.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // 顶部背景图
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(heroTotal)
                .align(Alignment.TopCenter)
        ) {
            // Crop with TopCenter fills the width and trims from the bottom, so the top of the
            // picture always shows. The overlays after it paint in order over the image: a flat
            // gray tint, a green diagonal fading from the bottom-left, a yellow diagonal that
            // appears only past 48% toward the top-right, and a vertical fade to solid white. The
            // infinite gradient offsets resolve to the box's own bounds, so the diagonals span the
            // box at any size.
            Image(
                painterResource(R.drawable.publish_select_hero),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
            // 灰色环境光
            Box(
                Modifier
                    .fillMaxSize()
                    .background(IndustrialGray.copy(alpha = 0.14f)),
            )
            // 左下到右上的绿色透射
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colorStops = arrayOf(
                                0f to OptionGreen.copy(alpha = 0.28f),
                                0.38f to OptionGreen.copy(alpha = 0.08f),
                                1f to Color.Transparent,
                            ),
                            start = Offset(0f, Float.POSITIVE_INFINITY),
                            end = Offset(Float.POSITIVE_INFINITY, 0f),
                        ),
                    ),
            )
            // 对角黄色透射
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.linearGradient(
                            colorStops = arrayOf(
                                0f to Color.Transparent,
                                0.48f to Color.Transparent,
                                1f to AccentYellow.copy(alpha = 0.32f),
                            ),
                            start = Offset(0f, Float.POSITIVE_INFINITY),
                            end = Offset(Float.POSITIVE_INFINITY, 0f),
                        ),
                    ),
            )
            // 底部渐变到白
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.55f to Color.White.copy(alpha = 0.12f),
                            1f to Color.White,
                        ),
                    ),
            )
        }

        // statusBarsPadding adds the same inset that heroTotal includes. Combined with the
        // header's HeroHeight top padding, this puts the header 4dp below the image's bottom edge.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // 标题与标签，位于背景图下方
            PublishBenefitHeader(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = HeroHeight + 4.dp),
            )

            // Fixed 40dp gap between the header tags and the first option card.
            Spacer(modifier = Modifier.height(40.dp))

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            ) {
                // Type 0 means a supply listing. This lambda and the one below are the only places
                // where the numeric type codes are assigned.
                PublishOption(
                    iconRes = R.drawable.publish_sell,
                    title = "发供应",
                    desc = "有废旧资源，期待在知回收对接",
                    onClick = { onNavigate(0) },
                )
                Spacer(modifier = Modifier.height(9.dp))
                // Type 1 means a purchase request. The caller receives exactly this value through
                // onNavigate.
                PublishOption(
                    iconRes = R.drawable.publish_buy,
                    title = "发求购",
                    desc = "想要采购，期待找到知回收资源",
                    onClick = { onNavigate(1) },
                )
                Spacer(modifier = Modifier.height(28.dp))
                // clickable comes before padding, so the touch area includes the 16dp by 10dp
                // padding around the glyph, not just the text bounds.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .clickable { onBack() }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // lineHeight equals fontSize, which keeps the glyph's line box no taller than
                    // the 34sp character.
                    Text(
                        text = "×",
                        color = Color(0xFF111111),
                        fontSize = 34.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 34.sp,
                    )
                }
            }

            // This weighted spacer takes up whatever height is left, so all content stays pushed
            // to the top of the screen.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/** 标题 18sp Semibold、说明 13sp、标签 11sp；标签间距 8 */
@Composable
private fun PublishBenefitHeader(modifier: Modifier = Modifier) {
    // The caller's modifier supplies the horizontal padding and the large top offset. This
    // composable adds only the spacing between its own three parts.
    Column(modifier = modifier) {
        Text(
            text = "发布供求，高效对接资源",
            color = Color(0xFF1A1A1A),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "信息上架即可被行业用户浏览，供应与求购双向匹配，助力更快找到合适交易对象。",
            color = Color(0xFF666666),
            fontSize = 13.sp,
            lineHeight = 20.sp,
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Top alignment keeps the tags level even if one wraps to a different height. The Row does
        // not wrap onto new lines; the three tags sit side by side.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PublishBenefitTag("免费发布")
            PublishBenefitTag("精准曝光")
            PublishBenefitTag("快速对接")
        }
    }
}

@Composable
private fun PublishBenefitTag(text: String) {
    // Background and border are applied before padding, so both surround the padded text. They use
    // the same 4dp shape, so the border follows the fill's corners.
    Text(
        text = text,
        modifier = Modifier
            .background(TagYellowBg, RoundedCornerShape(4.dp))
            .border(1.dp, TagYellowBorder, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = TagYellowText,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        lineHeight = 14.sp,
    )
}

@Composable
private fun PublishOption(
    iconRes: Int,
    title: String,
    desc: String,
    onClick: () -> Unit,
) {
    // The card is fixed at 65dp. With 11dp padding on each side, 43dp is left for the content. The
    // fill and border come before clickable and padding, so the whole card surface, padding
    // included, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(65.dp)
            .background(OptionBg, RoundedCornerShape(12.dp))
            .border(1.dp, OptionBorder, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp start padding sits inside the 43 by 40dp size, which leaves a 40 by 40dp drawing
        // area. Fit scales the icon to that area without cropping. The title doubles as the icon's
        // accessibility description.
        Image(
            painter = painterResource(iconRes),
            contentDescription = title,
            modifier = Modifier
                .size(width = 43.dp, height = 40.dp)
                .padding(start = 3.dp),
            contentScale = ContentScale.Fit,
        )
        // Fixed 10dp gap between the icon and the text column.
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) lets the text column take all the width left after the icon and the gap.
        Column(Modifier.weight(1f)) {
            // The title uses the darker green and a tight 17sp line height to fit the card's fixed
            // height.
            Text(
                text = title,
                color = OptionGreen,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
            )
            Spacer(modifier = Modifier.height(2.dp))
            // The description is limited to two lines. Longer text is cut off with an ellipsis
            // rather than making the card taller.
            Text(
                text = desc,
                color = OptionGreenLight,
                fontSize = 12.sp,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}
