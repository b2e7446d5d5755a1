/*
 * Draws a company block with a header row and a horizontal strip of cards. The header holds a
 * round cover, the name, an optional city line and a favorite pill. The strip shows one square
 * card per snapshot item and ends with a "more" tile. Tapping the header or the "more" tile calls
 * onOpenCompany, and so does a swipe past the end of the strip. Tapping a card calls onOpenInfo
 * with that card's id. The caller owns the favorite state: the button only reports clicks, and
 * isFavorite decides how it looks.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.CompanySnapshotItem
import com.telrelia.app.media.addressToCityText
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveCompanyCoverModel
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.PriceText
import com.telrelia.app.ui.components.clickableIfNotDragged
import com.telrelia.app.ui.home.trackHorizontalListSwipe

/**
 * Both the info cards and the "more" tile use this size, so every tile in the row is the same
 * square.
 */
private val SnapshotCardSize = 108.dp

/** 企业快照区块：企业头像与名称、收藏按钮，以及该企业信息卡片的横向列表 */
@Composable
fun CompanySnapshotSection(
    snapshot: CompanySnapshotData,
    address: String? = null,
    currentInfoId: Int,
    isFavorite: Boolean,
    onOpenCompany: () -> Unit,
    onOpenInfo: (Int) -> Unit,
    onToggleCompanyFavorite: () -> Unit,
    favoriteDisabled: Boolean = false,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val items = snapshot.items
    val listState = rememberLazyListState()
    // The context, item list and list state are set up before this guard, so they run on every
    // composition. If company_id is zero or negative, the whole block draws nothing.
    if (snapshot.company_id <= 0) return

    // The city line is drawn only when this is non-null and not blank. Otherwise the name sits
    // alone beside the cover.
    val cityText = addressToCityText(address)?.takeIf { it.isNotBlank() }
    // A blank or whitespace-only name falls back to the generic label, so the title line is never
    // empty.
    val companyName = snapshot.company_name.ifBlank { "企业" }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 3.dp)
    ) {
        Column(Modifier.fillMaxWidth().background(Color.White)) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Because of weight(1f), this clickable area takes all the width the favorite
                // button leaves. The button keeps its natural width at the right edge.
                Row(
                    Modifier
                        .weight(1f)
                        .clickable(onClick = onOpenCompany),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The light grey fill sits behind the image inside the 44dp circle. It shows
                    // wherever the image draws nothing.
                    AsyncImage(
                        model = resolveCompanyCoverModel(context, snapshot.cover_url),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFE8E8E8))
                    )
                    Column(Modifier.weight(1f).padding(start = 10.dp, end = 8.dp)) {
                        Text(
                            companyName,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFF222222),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        cityText?.let { city ->
                            Text(
                                city,
                                modifier = Modifier.padding(top = 4.dp),
                                fontSize = 13.sp,
                                color = Color(0xFF999999),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
                // The button gets the inverse of favoriteDisabled. When favoriteDisabled is true,
                // clicks are ignored, but nothing in the button's own styling changes.
                CompanySnapshotFavoriteButton(
                    isFavorite = isFavorite,
                    onClick = onToggleCompanyFavorite,
                    enabled = !favoriteDisabled
                )
            }

            // The same listState goes to both the LazyRow and the swipe tracker. The tracker gets
            // company_id as its key and onOpenCompany as the action for a swipe past the end.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 12.dp)
                    .trackHorizontalListSwipe(
                        scrollState = listState,
                        key = snapshot.company_id,
                        onSwipePastEnd = onOpenCompany,
                    ),
                state = listState,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keys are info_id values, so each info_id must be distinct within items, as
                // LazyRow requires unique keys. The click lambda is rebuilt only when the item,
                // currentInfoId or onOpenInfo changes.
                items(items, key = { it.info_id }) { item ->
                    val onCardClick = remember(item, currentInfoId, onOpenInfo) {
                        {
                            // Tapping the card of the info already shown does nothing
                            if (item.info_id != currentInfoId) {
                                onOpenInfo(item.info_id)
                            }
                        }
                    }
                    SnapshotInfoCard(item = item, onClick = onCardClick)
                }
                // The string key cannot clash with the Int info ids. This tile is always last, so
                // an empty items list still shows a row holding only the "more" tile.
                item(key = "snapshot_more") {
                    SnapshotMoreCard(onClick = onOpenCompany)
                }
            }
            Spacer(Modifier.height(4.dp))
        }
    }
}

@Composable
fun CompanySnapshotFavoriteButton(
    isFavorite: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // A 999dp radius is far more than half the button's height, so the ends round into a full
    // pill.
    val shape = RoundedCornerShape(999.dp)
    // clip comes before background and clickable, so both the fill and the press feedback stay
    // inside the pill. padding comes last, so the whole padded area is tappable.
    Box(
        modifier
            .clip(shape)
            .background(if (isFavorite) Color(0xFFF5F5F5) else Color.White)
            .border(1.dp, Color(0xFFE0E0E0), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 3.dp),
        contentAlignment = Alignment.Center
    ) {
        // In the favorited state the button shows one muted grey label. Otherwise it shows a dark
        // "+" next to the label.
        if (isFavorite) {
            Text(
                "已收藏",
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 16.sp,
                color = Color(0xFF999999)
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "+" uses a larger font than the label but the same 16sp line height, so the
                // two texts line up in the row.
                Text("+", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp, color = Color(0xFF222222))
                Spacer(Modifier.width(1.dp))
                Text(
                    "收藏",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 16.sp,
                    color = Color(0xFF222222)
                )
            }
        }
    }
}

@Composable
private fun SnapshotInfoCard(
    item: CompanySnapshotItem,
    onClick: () -> Unit
) {
    // The cover image and the play-overlay flag are both worked out from the same pair, cover_url
    // and video_cover_urls. That keeps the picture and the overlay in step.
    val coverUrl = firstStaticCoverUrl(item.cover_url, item.video_cover_urls)
    val openInfoFromCard = onClick
    val priceLabel = listPriceText(item.price_min, item.price_max)
    Box(
        Modifier
            .size(SnapshotCardSize)
            .clip(RoundedCornerShape(6.dp))
            .clickableIfNotDragged(onClick = openInfoFromCard),
        contentAlignment = Alignment.TopStart
    ) {
        // The play badge comes from listCoverShowsPlay, fed the same pair that picked the
        // image.
        MediaCover(
            url = coverUrl,
            modifier = Modifier.fillMaxSize(),
            compact = true,
            isVideo = listCoverShowsPlay(item.cover_url, item.video_cover_urls)
        )
        val titleTrim = item.title.trim()
        // The dark strip is drawn only if the trimmed title or the price label has text. For
        // example, title "  " with an empty price label leaves only the cover showing.
        if (titleTrim.isNotBlank() || priceLabel.isNotBlank()) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0x99000000))
                    .padding(horizontal = 6.dp, vertical = 3.dp)
            ) {
                if (titleTrim.isNotBlank()) {
                    Text(
                        titleTrim,
                        color = Color.White,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The price line shows on its own terms: it can appear under a title, or alone
                // when the title is blank.
                if (priceLabel.isNotBlank()) {
                    PriceText(
                        text = priceLabel,
                        color = Color.White,
                        numberFontSize = 11.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
private fun SnapshotMoreCard(onClick: () -> Unit) {
    // This tile matches the info cards in size and corner radius but has a flat grey fill instead
    // of a cover.
    Box(
        Modifier
            .size(SnapshotCardSize)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFF2F3F5))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The two words sit on separate centred lines, which fits the narrow square tile.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("查看", fontSize = 16.sp, lineHeight = 20.sp, color = Color(0xFFB0B4BC))
            Text("更多", fontSize = 16.sp, lineHeight = 20.sp, color = Color(0xFFB0B4BC))
        }
    }
}
