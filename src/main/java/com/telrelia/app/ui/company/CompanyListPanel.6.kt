/*
 * Renders one company as a white card. The top row holds a clickable cover, the name, the address
 * with an optional distance, and a favorite button. Only when the company has items does a
 * horizontally scrolling row of info cards follow. The cover and the name column both fire
 * onClick, while the favorite button fires onFavoriteClick and is disabled while favoriteLoading
 * is true. The info row's scroll state is remembered per company_id and handed both to the LazyRow
 * and to the swipe-tracking modifier, so both work from the same scroll position.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.CompanyListItem
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.detail.CompanySnapshotFavoriteButton
import com.telrelia.app.ui.home.trackHorizontalListSwipe
import com.telrelia.app.ui.home.HorizontalListSwipeGuard

/**
 * Internal rather than private, so it is visible outside this file; here it tints the location
 * icon.
 */
internal val CompanyListThemeGreen = Color(0xFF11B658)
private val CompanyListCardRadius = 6.dp
private val CompanyListCardContentPadding = 10.dp
/**
 * Default info card size, card spacing and cover size that CompanyListRow uses when callers pass
 * none.
 */
private val CompanyInfoCardSizeLegacy = 88.dp
private val CompanyInfoCardSpacingLegacy = 4.dp
private val CompanyListRowCoverSizeLegacy = 56.dp

@Composable
fun CompanyListRow(
    item: CompanyListItem,
    flatTop: Boolean = false,
    distanceText: String?,
    onClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    favoriteLoading: Boolean,
    onInfoClick: (Int) -> Unit,
    infoSwipeGuard: HorizontalListSwipeGuard,
    coverSize: Dp = CompanyListRowCoverSizeLegacy,
    coverAlignment: Alignment.Vertical = Alignment.Top,
    infoCardSize: Dp = CompanyInfoCardSizeLegacy,
    infoCardSpacing: Dp = CompanyInfoCardSpacingLegacy,
) {
    // Needed because resolveCompanyCoverUrl takes a Context along with cover_url.
    val context = LocalContext.current
    /** 每家公司独立 LazyRow 状态，按 company_id 记忆。 */
    val row2State = remember(item.company_id) { LazyListState() }

    // With flatTop only the bottom corners are rounded, so the card can sit flush under content
    // above it; otherwise all four corners use the 6dp radius.
    val cardShape = if (flatTop) {
        RoundedCornerShape(
            bottomStart = CompanyListCardRadius,
            bottomEnd = CompanyListCardRadius,
        )
    } else {
        RoundedCornerShape(CompanyListCardRadius)
    }

    // Clip comes before background so the white fill follows the rounded card shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color.White),
    ) {
        // 第一行：封面、公司信息与收藏按钮
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = CompanyListCardContentPadding,
                    vertical = 6.dp,
                ),
            verticalAlignment = coverAlignment,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The positional false is passed as MediaCover's third parameter; the cover is clipped
            // to 8dp corners before becoming clickable.
            MediaCover(
                imageUrl = resolveCompanyCoverUrl(context, item.cover_url),
                modifier = Modifier
                    .size(coverSize)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onClick),
                false,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight 1f gives this row all width left after the cover and the 10dp spacer.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Weight 1f lets the text column shrink so the favorite button keeps its width;
                // the whole column is a click target for onClick.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onClick),
                ) {
                    // A name that is empty or only whitespace after trim falls back to "企业", e.g.
                    // "  " becomes "企业".
                    Text(
                        text = item.company_name.trim().ifBlank { "企业" },
                        color = Color(0xFF1F2937),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = CompanyListThemeGreen,
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        // A null address becomes empty via orEmpty, and a blank one falls back to
                        // "暂无地址". Weight 1f makes the address ellipsize first, so the distance
                        // text stays whole.
                        Text(
                            text = item.address.orEmpty().trim().ifBlank { "暂无地址" },
                            color = Color(0xFF666666),
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The distance and its 6dp spacer are left out for null, empty or
                        // whitespace-only text.
                        if (!distanceText.isNullOrBlank()) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = distanceText,
                                color = Color(0xFF999999),
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // is_favor counts as favorited for any value above zero, so 0 or a negative value
                // shows as not favorited.
                CompanySnapshotFavoriteButton(
                    isFavorite = item.is_favor > 0,
                    onClick = onFavoriteClick,
                    isEnabled = !favoriteLoading,
                )
            }
        }

        // With no items, neither the LazyRow nor the swipe tracking is composed, and the card ends
        // after the first row's bottom padding.
        if (item.items.isNotEmpty()) {
            // The same row2State drives scrolling here and is passed to trackHorizontalListSwipe
            // together with company_id and the caller's guard.
            LazyRow(
                state = row2State,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CompanyListCardContentPadding)
                    .padding(bottom = 6.dp)
                    .trackHorizontalListSwipe(
                        listState = row2State,
                        companyId = item.company_id,
                        guard = infoSwipeGuard,
                    ),
                horizontalArrangement = Arrangement.spacedBy(infoCardSpacing),
            ) {
                // Cards are emitted by passing the LazyListScope receiver explicitly. Each gets
                // the item, the card size, onInfoClick and the card's own onClick.
                companyListRowInfoItems(item, infoCardSize, onInfoClick, onClick, this)
            }
        }
    }
}
