/*
 * Renders the home screen's advertising: a corner banner sized from the status-bar inset that
 * crossfades through its slides, and a three-slot block with one large ad on the left and two
 * stacked on the right. Each ad is first expanded into a slide list by carouselSlides. An empty
 * list draws nothing or a blank Spacer, a single slide draws one image, and several slides start a
 * timer that advances every 3.5 seconds. Every path ends in HomeIndexAdImage, which builds the
 * image request, clips and fills the background, and, when the ad has a link, records an ad_click
 * event before calling onAdClick with the link and title.
 */
package com.telrelia.app.ui.home

import android.util.Log
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.IndexAd
import com.telrelia.app.data.api.IndexHomeAds
import com.telrelia.app.data.api.carouselSlides
import com.telrelia.app.data.api.hasVisibleAd
import com.telrelia.app.media.listCoverDecodeSize
import com.telrelia.app.media.mediaImageRequest
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.media.startAnimatedDrawable
import com.telrelia.app.ui.components.MediaAsyncImage
import kotlinx.coroutines.delay

/**
 * Both carousels use this interval: the corner banner and each pager wait this long between
 * automatic advances.
 */
private const val HomeAdCarouselIntervalMs = 3500L
private const val HomeTopCornerFadeMs = 280
private val HomeTopCornerAdTopWidth = 180.dp
private val HomeTopCornerAdShapeInstance = HomeTopCornerAdShape(0.74f, 22.dp)
private val HomeAdCorner = 10.dp
private val HomeAdColumnGap = 8.dp
private val HomeAdRowGap = 8.dp
private val HomeAdHeight = 168.dp
/**
 * The left ad is 20% taller than the base height: 168 + 168 / 5 = 201.6dp. This also fixes the
 * content height of the whole ad row.
 */
private val HomeAdLeftHeight = HomeAdHeight + HomeAdHeight / 5f
/**
 * The two right cells plus the gap between them fill the left height exactly: (201.6 - 8) / 2 =
 * 96.8dp each, and 96.8 * 2 + 8 = 201.6.
 */
private val HomeAdRightCellHeight = (HomeAdLeftHeight - HomeAdRowGap) / 2f
private val HomeAdPlaceholderColor = Color(0xFFF3F4F6)

/**
 * Draws the corner banner only when the ad yields at least one slide. Its height comes from
 * homeTopCornerAdHeightFromHeaderTop given the status-bar top inset, and its width is fixed at
 * 180dp.
 */
@Composable
fun HomeTopCornerAd(
    ad: IndexAd?,
    onAdClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val slides = ad.carouselSlides()
    if (slides.isEmpty()) return
    val topH = homeTopCornerAdHeightFromHeaderTop(
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding(),
    )
    val shape = remember { HomeTopCornerAdShapeInstance }
    // The shown slide index restarts at 0 whenever a new slides list arrives, so a changed list
    // starts from its first slide.
    var index by remember(slides) { mutableIntStateOf(0) }
    // Keyed on the slides list, so the loop restarts with the new index state whenever the list
    // changes. A single slide needs no timer. With 3 slides the index steps 0,
    // 1, 2, 0, one step every 3500 ms.
    LaunchedEffect(slides) {
        if (slides.size <= 1) return@LaunchedEffect
        while (true) {
            delay(HomeAdCarouselIntervalMs)
            index = (index + 1) % slides.size
        }
    }
    // The Box clips to the corner shape and paints the placeholder color, so the image inside gets
    // no clip of its own (imageCornerRadius = null) and the area shows grey until the image loads.
    Box(
        modifier = modifier
            .width(HomeTopCornerAdTopWidth)
            .height(topH)
            .clip(shape)
            .background(HomeAdPlaceholderColor),
        contentAlignment = Alignment.TopStart,
    ) {
        // Crossfade fades over 280 ms between the old and new index rather than sliding. Images
        // are cropped and aligned to the top-end corner.
        Crossfade(
            targetState = slides[index],
            modifier = Modifier.fillMaxSize(),
            animationSpec = tween(durationMillis = HomeTopCornerFadeMs),
            label = "home_top_corner_ad",
        ) { slide ->
            HomeIndexAdImage(
                ad = slide,
                height = topH,
                onAdClick = onAdClick,
                modifier = Modifier.fillMaxSize(),
                trackSlot = "index_top_corner",
                imageCornerRadius = null,
                clipTransparent = true,
                imageScale = ContentScale.Crop,
                imageAlignment = Alignment.TopEnd,
            )
        }
    }
}

/**
 * Draws nothing when hasVisibleAd reports no ad. Otherwise all three slots are laid out, and an
 * empty slot keeps its space as a Spacer.
 */
@Composable
fun HomeIndexAdsSection(
    ads: IndexHomeAds,
    onAdClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    if (!ads.hasVisibleAd()) return
    // Padding comes before height in the chain, so the 201.6dp applies to the content and the row
    // measures 217.6dp tall including its 8dp top and bottom padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .height(HomeAdLeftHeight),
        horizontalArrangement = Arrangement.spacedBy(HomeAdColumnGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights of 2 to 1 give the left ad two thirds of the width left after the 8dp column
        // gap. Its height is the full 201.6dp.
        HomeIndexAdSlot(
            ad = ads.left,
            onAdClick = onAdClick,
            modifier = Modifier
                .weight(2f)
                .fillMaxHeight(),
            height = HomeAdLeftHeight,
            trackSlot = "index_left",
        )
        // Each right cell is fixed at 96.8dp, and the 8dp spacing between them makes the column
        // match the left slot's height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(HomeAdRowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            HomeIndexAdSlot(
                ad = ads.topRight,
                onAdClick = onAdClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HomeAdRightCellHeight),
                height = HomeAdRightCellHeight,
                trackSlot = "index_right_up",
            )
            HomeIndexAdSlot(
                ad = ads.bottomRight,
                onAdClick = onAdClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(HomeAdRightCellHeight),
                height = HomeAdRightCellHeight,
                trackSlot = "index_right_down",
            )
        }
    }
}

/**
 * Chooses how to draw one slot from its slide count: none gives a Spacer holding the modifier's
 * size, one gives a plain image clipped to the slot shape, and more give a timed pager. When
 * presetSlides is given, it bypasses carouselSlides and the remember below.
 */
@Composable
private fun HomeIndexAdSlot(
    ad: IndexAd?,
    onAdClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = HomeAdHeight,
    trackSlot: String = "",
    presetSlides: List<IndexAd>? = null,
    showCarouselDots: Boolean = true,
    showPlaceholderBackground: Boolean = true,
    corner: Dp = HomeAdCorner,
    shape: Shape? = null,
    transparentArea: Boolean = false,
    imageScale: ContentScale = ContentScale.Crop,
) {
    // The children key lets the remembered slides refresh when nested ads change.
    val slides = presetSlides
        ?: remember(ad?.ad_key, ad?.image_url, ad?.children?.joinToString { "${it.ad_key}:${it.image_url}" }) {
            ad.carouselSlides()
        }
    if (slides.isEmpty()) {
        Spacer(modifier = modifier)
        return
    }
    // An explicit shape takes precedence over the rounded corner radius. In the single-image path
    // it clips the image itself, while the carousel applies it to its outer Box instead.
    val slotShape = shape ?: RoundedCornerShape(corner)
    if (slides.size == 1) {
        HomeIndexAdImage(
            ad = slides.first(),
            height = height,
            onAdClick = onAdClick,
            modifier = modifier,
            trackSlot = trackSlot,
            imageCornerRadius = slotShape,
            clipTransparent = showPlaceholderBackground,
            imageScale = imageScale,
        )
        return
    }
    HomeIndexAdCarousel(
        ads = slides,
        height = height,
        onAdClick = onAdClick,
        modifier = modifier,
        trackSlot = trackSlot,
        showDots = showCarouselDots,
        showPlaceholderBackground = showPlaceholderBackground,
        corner = corner,
        shape = shape,
        transparentArea = transparentArea,
        imageScale = imageScale,
    )
}

/**
 * Shows the slides in a full-size HorizontalPager inside a clipped box, with indicator dots over
 * the bottom edge.
 */
@Composable
private fun HomeIndexAdCarousel(
    ads: List<IndexAd>,
    height: Dp,
    onAdClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    trackSlot: String = "",
    showDots: Boolean = true,
    showPlaceholderBackground: Boolean = true,
    corner: Dp = HomeAdCorner,
    shape: Shape? = null,
    transparentArea: Boolean = false,
    imageScale: ContentScale = ContentScale.Crop,
) {
    val pagerState = rememberPagerState(pageCount = { ads.size })
    val slotShape = shape ?: RoundedCornerShape(corner)
    // Sets how many pages stay composed off screen. With transparentArea and 4 slides, 3
    // neighbours stay loaded so every slide is ready; otherwise the count is 0. The
    // coerceAtLeast(1) call keeps an empty list from giving -1.
    val preloadCount = if (transparentArea) ads.size.coerceAtLeast(1) - 1 else 0
    LaunchedEffect(ads.size) {
        if (ads.size <= 1) return@LaunchedEffect
        while (true) {
            delay(HomeAdCarouselIntervalMs)
            // The next page is counted from settledPage, the page the pager last came to rest on,
            // rather than a page mid-drag. The modulo wraps the last page back to 0, so with 3
            // slides page 2 animates back across to page 0.
            val next = (pagerState.settledPage + 1) % ads.size
            pagerState.animateScrollToPage(next)
        }
    }
    // The whole pager is clipped here, which is why each page's image is passed a null shape.
    Box(
        modifier = modifier
            .clip(slotShape)
            .then(
                if (showPlaceholderBackground) {
                    Modifier.background(HomeAdPlaceholderColor)
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Page keys use ad_key, falling back to image_url or the empty string when the key is
        // blank. Like other lazy layouts, the pager expects every key in the list to be distinct.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            pageSize = PageSize.Fill,
            beyondViewportPageCount = preloadCount,
            pageSpacing = 0.dp,
            key = { index ->
                ads[index].ad_key.takeIf { it.isNotBlank() } ?: ads[index].image_url.orEmpty()
            },
        ) { index ->
            Box(modifier = Modifier.fillMaxSize()) {
                HomeIndexAdImage(
                    ad = ads[index],
                    height = height,
                    onAdClick = onAdClick,
                    modifier = Modifier.fillMaxSize(),
                    trackSlot = trackSlot,
                    imageCornerRadius = null,
                    clipTransparent = showPlaceholderBackground,
                    imageScale = imageScale,
                )
            }
        }
        if (showDots) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Draws one dot per slide. The dot matching currentPage, which follows a swipe in
                // progress, is 6dp and opaque white; the rest are 5dp at 45% alpha.
                ads.indices.forEach { i ->
                    val selected = pagerState.currentPage == i
                    Box(
                        modifier = Modifier
                            .size(if (selected) 6.dp else 5.dp)
                            .clip(CircleShape)
                            .background(
                                if (selected) Color.White else Color.White.copy(alpha = 0.45f),
                            ),
                    )
                }
            }
        }
    }
}

/**
 * Draws one ad image, or a Spacer of the modifier's size when the URL is blank after trimming or
 * mediaImageRequest returns null.
 */
@Composable
private fun HomeIndexAdImage(
    ad: IndexAd,
    height: Dp,
    onAdClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
    trackSlot: String = "",
    imageCornerRadius: Shape? = RoundedCornerShape(HomeAdCorner),
    clipTransparent: Boolean = true,
    imageScale: ContentScale = ContentScale.Crop,
    imageAlignment: Alignment = Alignment.Center,
) {
    val rawUrl = ad.image_url?.trim().orEmpty()
    if (rawUrl.isBlank()) {
        Spacer(modifier = modifier)
        return
    }
    val context = LocalContext.current
    val density = LocalDensity.current
    // The resolved URL is remembered per raw URL, and the request is rebuilt only when that URL or
    // the decode size changes, so recompositions reuse the same request object.
    val resolvedUrl = remember(rawUrl) { resolveMediaUrl(rawUrl).trim() }
    // The decode size comes from the slot height in pixels, floored at 72 px, and is then passed
    // through listCoverDecodeSize. For example, a 96.8dp cell at density 3 gives 290 px.
    val decodePx = remember(height, density) {
        listCoverDecodeSize(with(density) { height.roundToPx().coerceAtLeast(72) })
    }
    val request = remember(resolvedUrl, decodePx) {
        mediaImageRequest(context, resolvedUrl, decodePx)
    }
    if (request == null) {
        Spacer(modifier = modifier)
        return
    }
    val linkUrl = ad.link_url?.trim().orEmpty()
    val title = ad.title?.trim().orEmpty()
    // A null shape leaves the image unclipped, which is the case whenever an enclosing Box already
    // clips.
    val clipShape = imageCornerRadius?.let { Modifier.clip(it) } ?: Modifier
    Box(
        modifier = modifier
            .fillMaxSize()
            .then(clipShape)
            .then(
                if (clipTransparent) {
                    Modifier.background(HomeAdPlaceholderColor)
                } else {
                    Modifier
                },
            )
            .then(
                if (linkUrl.isNotBlank()) {
                    // Only ads with a non-blank link are clickable. The event's slot falls back to
                    // ad_key when trackSlot is blank, and tracking runs before onAdClick.
                    Modifier.clickable {
                        BehaviorTracker.track(
                            "ad_click",
                            mapOf(
                                "source" to "home",
                                "slot" to trackSlot.ifBlank { ad.ad_key },
                                "ad_key" to ad.ad_key,
                                "title" to title,
                                "link_url" to linkUrl,
                            ),
                        )
                        onAdClick(linkUrl, title)
                    }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Load failures are only logged, with both the raw and resolved URLs. When clipTransparent
        // is set, the box keeps its placeholder background in place of the image.
        MediaAsyncImage(
            request = request,
            modifier = Modifier.fillMaxSize(),
            contentScale = imageScale,
            alignment = imageAlignment,
            onSuccess = { result -> startAnimatedDrawable(result.drawable) },
            onError = {
                Log.w(
                    "HomeIndexAd",
                    "image load failed ad_key=${ad.ad_key} raw=$rawUrl resolved=$resolvedUrl",
                )
            },
        )
    }
}
