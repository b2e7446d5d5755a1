/*
 * Draws the company page's profile parts. CompanyProfileHero sits on the hero image: the round
 * cover, the name, the type and the deal count. CompanyProfilePanel is the white card under it,
 * with a media tab (CompanyMediaStrip of the video and images) and an info tab (introduction,
 * supply, purchase, address and daily volume), a contact row and the team members, each with a
 * contact button. The strip height and the info toggle come from CompanyProfileMetrics. All taps
 * go back to the caller.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.telrelia.app.data.api.CompanyData
import com.telrelia.app.data.api.CompanyMemberItem
import com.telrelia.app.media.resolveCompanyCoverModel
import com.telrelia.app.media.resolveMediaUrl

/**
 * Turns one CompanyData into display strings and media cells, then lays them out as the hero row
 * and the white card below it. Blank fields mostly fall back to fixed placeholders such as "企业",
 * "暂无简介", "未填写" or "地址未填写". The type line, the deal count, the daily volume row and the team block
 * are instead left out when empty. The panel keeps two pieces of local state, the chosen tab and
 * whether the info tab is expanded, and both reset when company_id changes. Nothing is loaded or
 * navigated here: each tap calls one of the caller's lambdas with the URL list, index or user id
 * it needs.
 */
private val ProfileGreen = Color(0xFF11B658)
private val ProfileLabelColor = Color(0xFF999999)
private val ProfileValueColor = Color(0xFF333333)

/** 顶图上的企业头像、名称、类型与成交数。 */
@Composable
internal fun CompanyProfileHero(
    data: CompanyData,
    showBranding: Boolean,
    onBrandingClick: () -> Unit,
    modifier: Modifier = Modifier,
    compactRatingStars: Boolean = false,
) {
    // The context is only used to resolve the cover model for AsyncImage.
    val context = LocalContext.current
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The light grey background shows inside the 56 dp circle until the cover loads, or when
        // it never does.
        AsyncImage(
            model = resolveCompanyCoverModel(context, data.cover_url),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(Color(0xFFE8E8E8)),
        )
        // weight(1f) gives the text column all the width left after the cover, so a long name
        // wraps to two lines and then ends in an ellipsis instead of widening the row.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // A blank or whitespace-only name is shown as "企业".
            Text(
                text = data.company_name.trim().ifBlank { "企业" },
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The type and the deal count share one line; each part is left out when empty.
            val typeName = data.company_type_name?.trim().orEmpty()
            // Only a positive count produces text: 12 becomes "已成交 12 单", while 0 or below gives
            // an empty string that the filter on the next line drops.
            val deals = data.completed_order_count.takeIf { it > 0 }?.let { "已成交 $it 单" }.orEmpty()
            // Parts are joined with two spaces, so type "钢材" with 12 deals gives "钢材  已成交 12 单",
            // and with no type only the deal text remains.
            val line = listOf(typeName, deals).filter { it.isNotBlank() }.joinToString("  ")
            // When both parts are empty the Text is skipped, so no empty 4 dp gap appears.
            if (line.isNotBlank()) {
                // compactRatingStars only lowers this line's font size from 13 sp to 12 sp.
                Text(
                    text = line,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = if (compactRatingStars) 12.sp else 13.sp,
                )
            }
            // onBrandingClick can only fire when showBranding is true, because the tappable text
            // does not exist otherwise.
            if (showBranding) {
                Text(
                    text = "企业主页",
                    modifier = Modifier.padding(top = 4.dp).clickable(onClick = onBrandingClick),
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** 顶图下方的企业资料卡片：媒体 / 资料两个分页、联系人与团队成员。 */
@Composable
internal fun CompanyProfilePanel(
    data: CompanyData,
    showBranding: Boolean,
    onBrandingClick: () -> Unit,
    onContact: () -> Unit,
    onPreview: (List<String>, Int) -> Unit,
    onOpenLink: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    transparentDockChrome: Boolean = false,
    members: List<CompanyMemberItem> = emptyList(),
    onMemberTap: (Int) -> Unit = {},
) {
    // Keyed on image_urls, so URLs are resolved again only when that list changes. Blank results
    // are dropped, and both the Image cells and onPreview use this filtered list, so a cell's
    // index always points at its own picture.
    val images = remember(data.image_urls) {
        data.image_urls.orEmpty().map { resolveMediaUrl(it) }.filter { it.isNotBlank() }
    }
    // Not remembered, so the video URL is resolved again on every recomposition; a blank result
    // means no video cell.
    val videoUrl = resolveMediaUrl(data.video_url).trim()
    // The video comes first; images keep their own index so previews open at the tapped picture.
    val cells = remember(images, videoUrl, data.video_cover_url) {
        buildList {
            // For example, one video and three images give four cells: Video first, then Image
            // cells with indexes 0, 1 and 2, which are positions in images rather than in cells.
            if (videoUrl.isNotBlank()) add(CompanyMediaCell.Video(videoUrl, resolveMediaUrl(data.video_cover_url)))
            images.forEachIndexed { index, url -> add(CompanyMediaCell.Image(url, index)) }
        }
    }
    // The metrics below receive the trimmed texts before the "暂无简介" and "未填写" fallbacks are
    // applied. The address is the exception, because it already carries its fallback.
    val descText = data.desc?.trim().orEmpty()
    // Blank names are dropped before joining with "、", so ["铜", "", "铝"] shows as "铜、铝".
    val supplyText = data.supply_names.orEmpty().filter { it.isNotBlank() }.joinToString("、")
    val purchaseText = data.purchase_names.orEmpty().filter { it.isNotBlank() }.joinToString("、")
    val addressText = data.address?.trim().orEmpty().ifBlank { "地址未填写" }
    // The metric returns a plain number that is read as dp here; the same height sizes the media
    // cells and caps the collapsed info tab.
    val stripHeight = rememberMediaStripHeight(descText, supplyText, purchaseText, addressText).dp
    // With no media the info tab is the only one shown.
    var tab by remember(data.company_id, cells.isEmpty()) {
        mutableStateOf(if (cells.isEmpty()) CompanyProfileTab.Info else CompanyProfileTab.Media)
    }
    // Each company starts collapsed.
    var infoExpanded by remember(data.company_id) { mutableStateOf(false) }
    // When this is false, the info column is never capped and no expand text is drawn.
    val needsToggle = rememberInfoPanelNeedsToggle(descText, stripHeight)
    // One label width is shared by the info rows and the contact row, so their values start at the
    // same x.
    val labelWidth = rememberLabelWidthRpx().dp

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Without cells the media label is omitted, leaving the info label alone.
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            if (cells.isNotEmpty()) {
                ProfileTabLabel("图片视频", tab == CompanyProfileTab.Media) { tab = CompanyProfileTab.Media }
            }
            ProfileTabLabel("企业资料", tab == CompanyProfileTab.Info) { tab = CompanyProfileTab.Info }
        }
        Spacer(Modifier.size(10.dp))
        // Image taps send the whole filtered images list plus the tapped index to onPreview, and
        // the video cell hands videoUrl to onOpenLink.
        when (tab) {
            CompanyProfileTab.Media -> CompanyMediaStrip(
                cells = cells,
                cellHeight = stripHeight,
                key = data.company_id,
                onImageClick = { index -> onPreview(images, index) },
                onVideoClick = { onOpenLink(videoUrl) },
            )
            // While collapsed, the info column is limited to stripHeight, the media strip's
            // height; expanded, or with no toggle needed, it takes its full height.
            CompanyProfileTab.Info -> Column(
                modifier = if (needsToggle && !infoExpanded) Modifier.heightIn(max = stripHeight) else Modifier,
            ) {
                ProfileInfoRow("企业简介", descText.ifBlank { "暂无简介" }, labelWidth, compact)
                ProfileInfoRow("供应类目", supplyText.ifBlank { "未填写" }, labelWidth, compact)
                ProfileInfoRow("求购类目", purchaseText.ifBlank { "未填写" }, labelWidth, compact)
                ProfileInfoRow("地址", addressText, labelWidth, compact)
                // The daily volume row appears only for a non-blank value and adds the unit, so
                // "30" shows as "30 吨".
                data.daily_recycle_amount?.trim()?.takeIf { it.isNotBlank() }?.let {
                    ProfileInfoRow("日回收量", "$it 吨", labelWidth, compact)
                }
            }
        }
        // The toggle flips infoExpanded and is hidden on the media tab, but infoExpanded keeps its
        // value across tab switches.
        if (tab == CompanyProfileTab.Info && needsToggle) {
            Text(
                text = if (infoExpanded) "收起" else "展开全部",
                modifier = Modifier
                    .padding(top = 4.dp)
                    .clickable { infoExpanded = !infoExpanded },
                color = ProfileGreen,
                fontSize = 13.sp,
            )
        }
        // 联系人
        val contactName = data.realname?.trim().orEmpty().ifBlank { data.username?.trim().orEmpty() }
        // The name tries realname, then username, then "未填写"; transparentDockChrome only removes
        // the grey background behind this row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .background(
                    if (transparentDockChrome) Color.Transparent else Color(0xFFF7F8FA),
                    RoundedCornerShape(8.dp),
                )
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("联系人", color = ProfileLabelColor, fontSize = 14.sp, modifier = Modifier.width(labelWidth))
            Text(
                text = contactName.ifBlank { "未填写" },
                color = ProfileValueColor,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            // This button reports the company contact through onContact; member rows use
            // onMemberTap instead.
            ProfileContactButton(onContact)
        }
        // The whole team block, heading included, is left out when members is empty.
        if (members.isNotEmpty()) {
            Text(
                text = "团队成员",
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                color = ProfileValueColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            members.forEach { member ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only realname is trimmed, and a blank realname falls back to username
                    // exactly as given.
                    Text(
                        text = member.realname.trim().ifBlank { member.username },
                        color = ProfileValueColor,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The job title takes up space only when it is non-blank.
                    if (member.job_title_name.isNotBlank()) {
                        Text(
                            text = member.job_title_name,
                            color = ProfileLabelColor,
                            fontSize = 13.sp,
                            modifier = Modifier.padding(end = 10.dp),
                        )
                    }
                    // Each button passes its own member's user_id.
                    ProfileContactButton { onMemberTap(member.user_id) }
                }
            }
        }
    }
}

/**
 * The selected tab is drawn green and bold, and the other tab is drawn grey at normal weight.
 */
@Composable
private fun ProfileTabLabel(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier.clickable(onClick = onClick),
        color = if (selected) ProfileGreen else Color(0xFF666666),
        fontSize = 15.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * compact only narrows the vertical padding from 5 dp to 3 dp; the label keeps the shared width
 * while the value takes the rest and wraps without a line limit.
 */
@Composable
private fun ProfileInfoRow(label: String, value: String, labelWidth: androidx.compose.ui.unit.Dp, compact: Boolean) {
    Row(Modifier.fillMaxWidth().padding(vertical = if (compact) 3.dp else 5.dp)) {
        Text(label, color = ProfileLabelColor, fontSize = 14.sp, modifier = Modifier.width(labelWidth))
        Text(value, color = ProfileValueColor, fontSize = 14.sp, modifier = Modifier.weight(1f))
    }
}

/**
 * The 999 dp radius makes a pill at any size. clip comes before clickable so the ripple stays
 * inside the pill, and padding comes after so the padded area is part of the tap target.
 */
@Composable
private fun ProfileContactButton(onClick: () -> Unit) {
    Text(
        text = "联系",
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(ProfileGreen)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        color = Color.White,
        fontSize = 13.sp,
    )
}
