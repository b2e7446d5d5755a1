/*
 * Renders a user's snapshot block on a detail screen: a header row with avatar, name and a
 * favorite toggle, then a horizontal row of that user's info cards ending in a "more" card.
 * UserSnapshotSection owns the LazyRow state and passes it to trackHorizontalListSwipe, while the
 * info cards, the favorite button and the more card receive only click callbacks. Both the header
 * and the more card route to onOpenUserProfile. Tapping an info card calls onOpenInfo with its id
 * unless that id equals currentInfoId. Favorited state is not held here; the caller passes it in
 * and flips it through onToggleUserFavorite.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.UserSnapshotData
import com.telrelia.app.data.api.UserSnapshotInfoItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.PriceText
import com.telrelia.app.ui.components.clickableIfNotDragged
import com.telrelia.app.ui.home.trackHorizontalListSwipe

/**
 * Shared by the info cards and the more card, so every tile in the row is the same square.
 */
private val UserSnapshotCardSize = 108.dp

@Composable
fun UserSnapshotSection(
    snapshot: UserSnapshotData,
    currentInfoId: Int,
    favorited: Boolean,
    onOpenUserProfile: () -> Unit,
    onOpenInfo: (Int) -> Unit,
    onToggleUserFavorite: () -> Unit,
    favoriteDisabled: Boolean = false,
    modifier: Modifier = Modifier
) {
    // A user_id of zero or below draws nothing at all, not even the top padding, so callers can
    // pass an empty snapshot safely.
    if (snapshot.user_id <= 0) return

    // Created before the layout so the same state object is both driven by the LazyRow and read by
    // the swipe tracker below.
    val listState = rememberLazyListState()

    Column(modifier = modifier.fillMaxWidth().padding(top = 3.dp)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 lets the clickable avatar-and-name area take all width the favorite
                // button leaves, so long names are ellipsized rather than pushing the button off.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOpenUserProfile),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Keyed on the raw avatar, so the URL is resolved again only when the avatar
                    // changes. A null or blank avatar, or one that resolves to blank, becomes the
                    // default drawable's resource id, so the model is either a String or an Int.
                    val avatar = remember(snapshot.avatar) {
                        resolveMediaUrl(snapshot.avatar.orEmpty())
                            .ifBlank { R.drawable.user_default }
                    }
                    AsyncImage(
                        model = avatar,
                        contentDescription = null,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE8E8E8)),
                        placeholder = painterResource(R.drawable.user_default),
                        error = painterResource(R.drawable.user_default),
                        contentScale = ContentScale.Crop
                    )
                    Column(modifier = Modifier.weight(1f).padding(start = 10.dp, end = 8.dp)) {
                        // A blank username falls back to a fixed label, so the row never shows an
                        // empty name.
                        Text(
                            text = snapshot.username.ifBlank { "用户" },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF222222),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The button stays visible when favoriteDisabled is true; only its clicks are
                // turned off.
                UserSnapshotFavoriteButton(
                    favorited = favorited,
                    onClick = onToggleUserFavorite,
                    enabled = !favoriteDisabled
                )
            }

            // The swipe tracker gets the list state, the user id as its content key and the
            // profile callback; the bottom padding separates the cards from the 4dp spacer after
            // the row.
            val horizontalListModifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 12.dp)
                .trackHorizontalListSwipe(
                    scrollState = listState,
                    key = snapshot.user_id,
                    onSwipePastEnd = onOpenUserProfile
                )

            LazyRow(
                state = listState,
                modifier = horizontalListModifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each card is keyed by info_id, so ids must be unique within snapshot.items or
                // LazyRow throws on duplicate keys.
                items(
                    snapshot.items,
                    key = { it.info_id }
                ) { item ->
                    // Tapping the card of the info already on screen does nothing.
                    val onOpen = remember(item, currentInfoId, onOpenInfo) {
                        {
                            if (item.info_id != currentInfoId) {
                                onOpenInfo(item.info_id)
                            }
                        }
                    }
                    UserSnapshotInfoCard(
                        item = item,
                        onClick = onOpen
                    )
                }
                // A String key cannot clash with the Int info_id keys, so this trailing card
                // always sits after all info cards.
                item(key = "snapshot_more") {
                    UserSnapshotMoreCard(onClick = onOpenUserProfile)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
        }
    }
}

@Composable
fun UserSnapshotFavoriteButton(
    favorited: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // A 999dp radius is clamped to half the height, which gives fully rounded ends at any button
    // size.
    val shape = RoundedCornerShape(999.dp)
    // Clip comes before background and clickable so both the fill and the ripple stay inside the
    // rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (favorited) Color(0xFFF5F5F5) else Color.White)
            .border(width = 1.dp, color = Color(0xFFE0E0E0), shape = shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // The favorited state shows a single label on a grey fill; the other state shows a
        // separate "+" glyph beside the text on white.
        if (favorited) {
            Text(
                text = "已收藏",
                fontSize = 13.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF999999)
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "+",
                    fontSize = 16.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF222222)
                )
                // The plus sign and its label share a 16sp line height so they center on the same
                // baseline within the Row.
                Spacer(modifier = Modifier.width(1.dp))
                Text(
                    text = "收藏",
                    fontSize = 13.sp,
                    lineHeight = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = Color(0xFF222222)
                )
            }
        }
    }
}

@Composable
private fun UserSnapshotInfoCard(
    item: UserSnapshotInfoItem,
    onClick: () -> Unit
) {
    // Cover and price text are worked out on every recomposition from the item's fields; an empty
    // price string hides the price line.
    val cover = firstStaticCoverUrl(item.cover_url, item.video_cover_urls)
    val priceText = listPriceText(item.price_min, item.price_max)
    Box(
        modifier = Modifier
            .size(UserSnapshotCardSize)
            .clip(RoundedCornerShape(6.dp))
            .clickableIfNotDragged(onClick)
    ) {
        MediaCover(
            url = cover,
            modifier = Modifier.fillMaxSize(),
            compact = true,
            isVideo = listCoverShowsPlay(item.cover_url, item.video_cover_urls)
        )
        // The dark overlay appears only if at least one line has content; for example, a title of
        // only spaces with an empty price shows the bare cover.
        if (item.title.trim().isNotBlank() || priceText.isNotBlank()) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                // The title is trimmed before the check and before display, so surrounding
                // whitespace never reaches the card.
                if (item.title.trim().isNotBlank()) {
                    Text(
                        text = item.title.trim(),
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (priceText.isNotBlank()) {
                    PriceText(
                        text = priceText,
                        numberFontSize = 11.sp,
                        color = Color.White,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
private fun UserSnapshotMoreCard(onClick: () -> Unit) {
    // Same size and corner radius as the info cards, so it lines up as the last tile in the row,
    // and it also opens the user profile.
    Box(
        modifier = Modifier
            .size(UserSnapshotCardSize)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF2F3F5))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "查看",
                fontSize = 16.sp,
                lineHeight = 20.sp,
                color = Color(0xFFB0B4BC)
            )
            Text(
                text = "更多",
                fontSize = 16.sp,
                lineHeight = 20.sp,
                color = Color(0xFFB0B4BC)
            )
        }
    }
}
