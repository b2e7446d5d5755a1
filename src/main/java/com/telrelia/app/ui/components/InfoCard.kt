/*
 * Builds the bottom navigation docks and the listing cards shown in feeds. MainDock stacks a
 * notched white bar under a publish button that floats over the notch. The bar's outline, raised
 * height and centre gap all come from dockNotchParams. The top-level helpers expose that raised
 * height so screens can size content around the dock, and StandardBottomDockBar is a flat variant
 * without a notch. Dock slots and the publish button can report their on-screen bounds through
 * callbacks. InfoCard draws a cover, title, price and a single footer row for either a company or
 * a publisher.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.media.resolveCompanyCoverUrl
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast

/**
 * Height of the tappable row in both docks, not counting the raised notch area or the system
 * navigation bar; StandardBottomDockBar splits it into a 0.5dp divider plus the row.
 */
val MainDockBarHeight = 52.dp

private val DockFabSize = 66.dp
/**
 * MainDock measures the publish button's reference point from the dock bottom as this far below
 * the top of the 52dp bar.
 */
private val DockFabDrop = 20.dp

/**
 * How far the dock's raised part extends above the 52dp bar. MainDock uses the same value as its
 * top spacer, so the two always agree.
 */
val mainDockFabOverflowHeight: Dp
    get() = dockNotchParams().rise

/**
 * Subtracts the raised part from a scaffold's bottom padding, floored at zero. For example,
 * padding 100dp with a rise of 30dp gives 70dp, and any padding smaller than the rise gives 0dp.
 */
fun mainDockContentBottomInset(scaffoldBottomPadding: Dp): Dp =
    (scaffoldBottomPadding - mainDockFabOverflowHeight).coerceAtLeast(0.dp)

/**
 * A new parameter set is built on every call. MainDock and mainDockFabOverflowHeight both read it,
 * so editing these values moves the notch shape, the raised height and the centre gap together.
 */
private fun dockNotchParams(): DockNotchParams = DockNotchParams(40.dp, 20.dp, 8.dp, 10.dp, 20.dp)

@Composable
fun StandardBottomDockBar(
    modifier: Modifier = Modifier,
    shadowElevation: Dp = 0.dp,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable RowScope.() -> Unit,
) {
    // Flat white bar with no notch; shadowElevation defaults to 0dp, so it casts no shadow unless
    // a caller passes one.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = shadowElevation,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
            // The row height subtracts the divider thickness so that divider plus row equal
            // MainDockBarHeight exactly; contentPadding is applied inside that fixed height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(MainDockBarHeight - 0.5.dp)
                    .padding(contentPadding),
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
            // Grows to the system navigation bar height, so the row stays above that bar while the
            // white surface still fills behind it.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

/**
 * Notched main navigation dock. current picks the highlighted slot, and messageCount feeds the
 * message badge. The publish and mine bounds callbacks receive root coordinates each time those
 * views are laid out.
 */
@Composable
fun MainDock(
    current: DockTab,
    onHome: () -> Unit,
    onLocation: () -> Unit = {},
    onPublish: () -> Unit,
    onMessages: () -> Unit = {},
    onMine: () -> Unit,
    modifier: Modifier = Modifier,
    showBackToTop: Boolean = false,
    onTop: () -> Unit = onHome,
    locationLabel: String = "位置",
    messageCount: Int = 0,
    onPublishBounds: ((Rect) -> Unit)? = null,
    onMineBounds: ((Rect) -> Unit)? = null,
) {
    val active = Color(0xFF11B658)
    // The system navigation bar's bottom inset is added to the dock height, so the white
    // background reaches the screen edge.
    val systemNavHeight = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val notch = dockNotchParams()
    val overflow = notch.rise
    // Full height from the top of the raised part to the screen bottom: the rise, then the 52dp
    // bar, then the system bar.
    val dockTotalHeight = overflow + MainDockBarHeight + systemNavHeight
    val mainDockShape = XianyuNotchedBarShape(notch)
    // Distance from the dock bottom to a point 20dp below the top of the bar. With a 24dp system
    // bar it is 24 + 52 − 20 = 56dp, and half the button (33dp) is subtracted to lift the button
    // 23dp. With no system bar, 32 − 33 is negative and is floored to 0, leaving the button on the
    // bottom edge.
    val fabTopInDock = systemNavHeight + MainDockBarHeight - DockFabDrop
    // Leave room in the row for the notch the publish button sits in
    val notchWidthDp = maxOf(notch.bumpWidth, DockFabSize)

    Column(modifier = modifier.fillMaxWidth().background(Color.Transparent)) {
        Box(modifier = Modifier.fillMaxWidth().height(dockTotalHeight), contentAlignment = Alignment.BottomCenter) {
            // shadow comes before clip, so the shadow follows the notched outline outside the
            // clipped area instead of being cut off by it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(dockTotalHeight)
                    .shadow(elevation = 6.dp, shape = mainDockShape, clip = false)
                    .clip(mainDockShape)
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // Pushes the row down by the rise, leaving the raised part of the shape empty
                    // above the slots.
                    Spacer(Modifier.height(overflow))
                    Row(
                        modifier = Modifier.fillMaxWidth().height(MainDockBarHeight),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // In back-to-top mode the slot is always drawn as selected, uses the
                            // up icon and calls onTop instead of onHome, whatever tab is current.
                            DockImageItem(if (showBackToTop) "回顶部" else "首页", if (showBackToTop) R.drawable.dock_up else if (current == DockTab.Home) R.drawable.dock_home_active else R.drawable.dock_home, showBackToTop || current == DockTab.Home, active, if (showBackToTop) onTop else onHome)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            DockImageItem(locationLabel, if (current == DockTab.Location) R.drawable.dock_location_active else R.drawable.dock_location, current == DockTab.Location, active, onLocation)
                        }
                        // Fixed-width gap under the publish button; the four weighted slots share
                        // the remaining width equally.
                        Spacer(Modifier.width(notchWidthDp))
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            // The badge count is forced to zero while the messages tab is current,
                            // so no count appears on the tab being viewed.
                            DockImageItem("消息", if (current == DockTab.Messages) R.drawable.dock_message_active else R.drawable.dock_message, current == DockTab.Messages, active, onMessages, badgeCount = if (current == DockTab.Messages) 0 else messageCount)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            DockImageItem("我的", if (current == DockTab.Mine) R.drawable.dock_me_active else R.drawable.dock_me, current == DockTab.Mine, active, onMine, onBoundsChanged = onMineBounds)
                        }
                    }
                    // Same inset as in StandardBottomDockBar, keeping the row above the system bar
                    // while the background extends under it.
                    Spacer(Modifier.navigationBarsPadding())
                }
            }
            // Lift the publish button so its centre sits at the notch, never below the bottom edge
            DockPublishButton(
                onClick = onPublish,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -((fabTopInDock - DockFabSize / 2f).coerceAtLeast(0.dp))),
                onBoundsChanged = onPublishBounds,
            )
        }
    }
}

/**
 * Image-only button. Its bounds cover the full 66dp square and are reported in root coordinates
 * whenever layout places it, so a caller can line overlays up with it.
 */
@Composable
private fun DockPublishButton(onClick: () -> Unit, modifier: Modifier = Modifier, onBoundsChanged: ((Rect) -> Unit)? = null) {
    Image(
        painter = painterResource(R.drawable.dock_publish),
        contentDescription = "发供求",
        modifier = modifier.size(DockFabSize).onGloballyPositioned { onBoundsChanged?.invoke(it.boundsInRoot()) }.clickable(onClick = onClick),
        contentScale = ContentScale.Fit,
    )
}

/**
 * One dock slot: an icon with an optional count badge above a label. selected only switches the
 * label to the given accent colour; the caller chooses the icon.
 */
@Composable
private fun DockImageItem(label: String, iconRes: Int, selected: Boolean, color: Color, onClick: () -> Unit, badgeCount: Int = 0, onBoundsChanged: ((Rect) -> Unit)? = null) {
    val iconSize = 22.5.dp
    val textColor = if (selected) color else Color(0xFF1F2733)
    // Bounds are captured before clickable and padding, so they span the whole slot, and the tap
    // area also includes the 2dp vertical padding.
    Column(modifier = Modifier.onGloballyPositioned { onBoundsChanged?.invoke(it.boundsInRoot()) }.clickable(onClick = onClick).padding(horizontal = 0.dp, vertical = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(contentAlignment = Alignment.TopEnd) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(iconSize),
                contentScale = ContentScale.Fit,
            )
            // Zero or negative counts show no badge. Size steps with the number of digits: 5 gives
            // a 14dp circle, 42 a 16dp circle, and 150 an 18dp circle reading 99+ in a smaller 7sp
            // font.
            if (badgeCount > 0) {
                val badgeSize = when {
                    badgeCount > 99 -> 18.dp
                    badgeCount > 9 -> 16.dp
                    else -> 14.dp
                }
                val badgeText = if (badgeCount > 99) "99+" else badgeCount.toString()
                // Offset from the icon box's top-end corner so the badge overhangs the icon's
                // upper right. An offset does not change measured size, so the label below stays
                // put.
                Box(
                    modifier = Modifier
                        .offset(x = 6.dp, y = (-4).dp)
                        .size(badgeSize)
                        .clip(CircleShape)
                        .background(Color(0xFFFF4D4F)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = badgeText, color = Color.White, fontSize = if (badgeCount > 99) 7.sp else 9.sp, lineHeight = 11.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Text(label, color = textColor, fontSize = 13.sp, lineHeight = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 1.dp))
    }
}

/**
 * Feed card. Only the cover, title and price area answers onClick; the footer row has its own
 * optional handler. A blank title or price is left out.
 */
@Composable
fun InfoCard(title: String, coverUrl: String?, price: String, companyName: String, companyLogoUrl: String?, featured: Boolean, onClick: () -> Unit, onCompanyClick: (() -> Unit)? = null, modifier: Modifier = Modifier, checked: Boolean = false, publisherName: String = "", publisherAvatarUrl: String? = null, onPublisherClick: (() -> Unit)? = null) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp), color = Color.White, tonalElevation = 0.dp, shadowElevation = 1.dp) {
        Column {
            Column(modifier = Modifier.clickable(onClick = onClick)) {
                WaterfallCover(coverUrl.orEmpty(), Modifier.fillMaxWidth(), showImageBadge = featured)
                // Bottom padding is 10dp only when there is no company name; otherwise the footer
                // row's 8dp top padding supplies the gap.
                Column(modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 10.dp, bottom = if (companyName.isBlank()) 10.dp else 0.dp)) {
                    if (title.isNotBlank()) Text(title, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (price.isNotBlank()) { Spacer(Modifier.height(4.dp)); PriceText(price) }
                }
            }
            // Company row takes precedence; the publisher row is only shown without a company
            if (companyName.isNotBlank()) Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp).then(if (onCompanyClick != null) Modifier.clickable(onClick = onCompanyClick) else Modifier), verticalAlignment = Alignment.CenterVertically) {
                // The row is clickable only when onCompanyClick is given. The weighted name takes
                // the remaining width and ellipsizes, so the check mark shown for checked stays
                // visible at the end.
                AsyncAvatar(companyLogoUrl)
                Text(companyName, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).weight(1f))
                if (checked) Text("✓", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
            } else if (publisherName.isNotBlank()) Row(modifier = Modifier.fillMaxWidth().padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp).then(if (onPublisherClick != null) Modifier.clickable(onClick = onPublisherClick) else Modifier), verticalAlignment = Alignment.CenterVertically) {
                // Same layout as the company row but without the check mark, and clickable only
                // when onPublisherClick is given.
                AsyncAvatar(publisherAvatarUrl)
                Text(publisherName, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp).weight(1f))
            }
        }
    }
}

/**
 * 20dp circular avatar whose URL passes through resolveCompanyCoverUrl with the current context.
 * The grey circle is drawn behind the image and shows wherever the image draws nothing. A null
 * contentDescription makes accessibility services treat the avatar as decorative.
 */
@Composable
private fun AsyncAvatar(url: String?) {
    val context = LocalContext.current
    AsyncImage(model = resolveCompanyCoverUrl(context, url), contentDescription = null, modifier = Modifier.size(20.dp).clip(CircleShape).background(Color(0xFFE0E0E0), CircleShape), contentScale = ContentScale.Crop)
}
