/*
 * Row pieces of the chat screen: the time header between messages, avatars, and one bubble per
 * message type (text, image, video, info card, order card, company invite card). A recalled
 * message becomes a grey notice, with a re-edit link for the sender while the server still allows
 * it. The user's own messages carry a read mark that follows the peer's read receipts. Long-press
 * on a bubble offers a recall; taps open the media preview, the listing, the order or the invite.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.telrelia.app.data.api.ChatMessageItem
import com.telrelia.app.data.api.ChatMsgType
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.media.listPriceText
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MediaCover
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Own bubbles use this green and peer bubbles use white; TextBubble uses ChatTitleColor for the
 * text on both.
 */
private val BubbleMine = Color(0xFF95EC69)
private val BubblePeer = Color.White
private val ChatTitleColor = Color(0xFF1D232F)
private val ChatSubColor = Color(0xFF888888)
/**
 * The same green marks the unread label, the re-edit link and the card tag.
 */
private val ChatGreen = Color(0xFF11B658)

/** 两条消息间隔超过 5 分钟时显示时间。 */
private const val ChatTimeGapMs = 5 * 60_000L

/** 第一条消息，或与上一条间隔超过 5 分钟（时间无法解析时也显示）。 */
fun shouldShowChatTimeHeader(prevCreatedAt: String?, createdAt: String?): Boolean {
    if (prevCreatedAt.isNullOrBlank()) return true
    val prev = parseChatBubbleMillis(prevCreatedAt) ?: return true
    val cur = parseChatBubbleMillis(createdAt) ?: return true
    // The comparison is strict. For example, 10:00:00 then 10:05:00 differ by exactly 300000 ms,
    // which is not greater than ChatTimeGapMs, so no header appears; 10:05:01 gets one. A current
    // time earlier than the previous one gives a negative gap, which also means no header.
    return cur - prev > ChatTimeGapMs
}

/** 今天 HH:mm，昨天「昨天 HH:mm」，今年 MM-dd HH:mm，更早带年份；无法解析时原样返回。 */
fun formatChatBubbleTime(raw: String?): String {
    // An empty result makes ChatTimeHeader draw nothing, so a message without a time has no header
    // row.
    if (raw.isNullOrBlank()) return ""
    val ms = parseChatBubbleMillis(raw) ?: return raw.trim()
    val cal = Calendar.getInstance().apply { timeInMillis = ms }
    val now = Calendar.getInstance()
    val sameYear = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    // dayDiff is only used when both dates fall in the same calendar year. A timestamp later than
    // today gives a negative diff and takes the MM-dd branch. Across New Year, a time on the last
    // day of the old year is not sameYear, so it shows the full date instead of the yesterday
    // label.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR)
    // Calendar.getInstance and SimpleDateFormat both use the device's default time zone, so the
    // header follows the local clock.
    val hm = SimpleDateFormat("HH:mm", Locale.CHINA).format(cal.time)
    return when {
        sameYear && dayDiff == 0 -> hm
        sameYear && dayDiff == 1 -> "昨天 $hm"
        sameYear -> SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(cal.time)
        else -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(cal.time)
    }
}

private fun parseChatBubbleMillis(raw: String?): Long? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    // Plain numbers below 1_000_000_000_000 are treated as seconds and everything else as
    // milliseconds. For example, "1600000000" becomes 1600000000000 ms, while a 13-digit value is
    // kept as it is.
    s.toLongOrNull()?.let { return if (it >= 1_000_000_000_000L) it else it * 1000L }
    // The patterns are tried in order and the first successful parse wins. A 'T' string with an
    // offset uses that offset; without one, it falls to the next pattern and is read in local
    // time. The space-separated form without seconds only matches the last pattern, because the
    // first pattern needs the seconds field.
    for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm")) {
        // Non-lenient parsing rejects out-of-range fields. The ParseException thrown on a mismatch
        // becomes null through runCatching, so the loop moves on to the next pattern.
        val parsed = runCatching {
            SimpleDateFormat(pattern, Locale.CHINA).apply { isLenient = false }.parse(s)
        }.getOrNull()
        if (parsed != null) return parsed.time
    }
    return null
}

/**
 * 打开退款详情：先按 refundId 取一次详情（写入退款缓存，详情页直接展示），用返回的订单号跳转；
 * 取详情失败时用卡片上的订单号跳转。
 */
internal fun openRefundDetail(
    onOpenRefundDetail: (Long, Long) -> Unit,
    scope: CoroutineScope,
    orderRepo: OrderRepository,
    refundId: Long,
    orderId: Long,
) {
    // With no refund id there is nothing to fetch: navigation uses the card's order id with refund
    // id 0, and nothing happens when that id is not positive either.
    if (refundId <= 0L) {
        if (orderId > 0L) onOpenRefundDetail(orderId, 0L)
        return
    }
    scope.launch {
        // A failed fetch only shows a toast; detail becomes null, and the code below still
        // navigates with the card's orderId.
        val detail = runCatching { orderRepo.refundDetail(refundId) }
            .onFailure { AppToast.show(orderRepo.friendlyError(it, "加载失败")) }
            .getOrNull()
        val orderNo = detail?.order_no?.takeIf { it > 0L } ?: orderId
        // The callback receives (orderNo, refundId), which is the reverse of ChatBubble's
        // onRefundDetail (refundId, orderNo).
        if (orderNo > 0L) onOpenRefundDetail(orderNo, refundId)
    }
}

@Composable
fun ChatTimeHeader(text: String) {
    // A blank text draws no row at all, rather than an empty spacer.
    if (text.isBlank()) return
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Color(0xFFB0B0B0), fontSize = 12.sp)
    }
}

@Composable
fun ChatAvatar(url: String, onClick: (() -> Unit)? = null) {
    // model is typed Any because it is either the resolved URL string or a drawable resource id. A
    // blank resolved URL shows the default avatar directly, and the same drawable covers loading
    // and load errors.
    val model: Any = resolveMediaUrl(url).takeIf { it.isNotBlank() } ?: R.drawable.user_default
    AsyncImage(
        model = model,
        contentDescription = "头像",
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(Color(0xFFE8E8E8))
            .let { if (onClick != null) it.clickable(onClick = onClick) else it },
        placeholder = painterResource(R.drawable.user_default),
        error = painterResource(R.drawable.user_default),
        contentScale = ContentScale.Crop,
    )
}

/**
 * 图片 / 视频消息。本地 content:// 与 file:// 原样显示，其余先解析成完整地址；[pending] 为 true 时
 * 覆盖一层上传中的进度圈。
 */
@Composable
fun MediaBubble(
    url: String,
    isVideo: Boolean,
    mine: Boolean,
    pending: Boolean,
    onClick: () -> Unit,
) {
    val local = url.startsWith("content://") || url.startsWith("file://")
    val full = if (local) url else resolveMediaUrl(url)
    Box(
        modifier = Modifier
            .size(width = 140.dp, height = 140.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (mine) Color(0xFFE8F5E9) else Color(0xFFF0F0F0))
            .clickable(enabled = !pending, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (isVideo) {
            MediaCover(url = full, modifier = Modifier.size(140.dp), isVideo = true)
        } else {
            AsyncImage(
                model = full,
                contentDescription = "图片",
                modifier = Modifier.size(140.dp),
                contentScale = ContentScale.Crop,
            )
        }
        if (pending) {
            // A translucent black layer under the spinner dims the media while the upload is in
            // progress.
            Box(Modifier.size(140.dp).background(Color(0x66000000)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color.White, modifier = Modifier.size(28.dp), strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * One message row. Recalled messages are a centred notice; others sit on the sender's side with
 * the sender's avatar. [onRefundDetail] takes (refundId, orderNo), [onPreview] (url, isVideo),
 * [onReedit] the recalled text.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatBubble(
    m: ChatMessageItem,
    mine: Boolean,
    avatar: String,
    peerUserId: Int,
    myUserId: Int,
    onOpenInfo: (Int) -> Unit,
    onOpenOrder: (Long) -> Unit,
    onRefundDetail: (Long, Long) -> Unit,
    onOpenCompanyInvite: (Long) -> Unit,
    onPreview: (String, Boolean) -> Unit,
    onRecall: () -> Unit,
    onReedit: (String) -> Unit,
    onOpenUserProfile: (Int) -> Unit,
) {
    // A recalled message has no avatar, no read mark and no long-press handler; only the centred
    // notice is shown.
    if (m.isRecalled) {
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (mine) "你撤回了一条消息" else "对方撤回了一条消息", color = Color(0xFFB0B0B0), fontSize = 12.sp)
            // All four checks must hold: own message, server still allows re-editing, text type,
            // and non-blank content. Tapping passes the recalled text to onReedit.
            if (mine && m.can_reedit && m.msg_type == ChatMsgType.TEXT && m.content.isNotBlank()) {
                Text(
                    "重新编辑",
                    color = ChatGreen,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(start = 6.dp).clickable { onReedit(m.content) },
                )
            }
        }
        return
    }
    // The same lambda serves both avatar positions, and it picks the user id by side. The avatar
    // URL itself comes from the caller.
    val openProfile = { onOpenUserProfile(if (mine) myUserId else peerUserId) }
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Peer rows put the avatar before the bubble (left); own rows add it after the bubble
        // further down (right).
        if (!mine) {
            ChatAvatar(avatar, openProfile)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            // The empty onClick means a plain tap on the wrapper does nothing. The long-press
            // fires onRecall whatever the type or sender, so deciding whether a recall is allowed
            // is left to the caller.
            Box(Modifier.combinedClickable(onClick = {}, onLongClick = onRecall)) {
                when (m.msg_type) {
                    ChatMsgType.TEXT -> TextBubble(m.content, mine)
                    ChatMsgType.IMAGE, ChatMsgType.VIDEO -> {
                        val video = m.msg_type == ChatMsgType.VIDEO
                        // The preview gets the raw content rather than the resolved URL, together
                        // with the video flag.
                        MediaBubble(m.content, video, mine, false) { onPreview(m.content, video) }
                    }
                    ChatMsgType.INFO_CARD -> {
                        // The title falls back to the message text when the card is missing or its
                        // title is blank. The tap opens the listing only for a positive info_id.
                        val card = m.info_card
                        CardBubble(
                            cover = card?.cover_url,
                            title = card?.title?.ifBlank { null } ?: m.content,
                            sub = card?.let { listPriceText(it.price_min, it.price_max) }.orEmpty(),
                            tag = "商品",
                        ) { card?.info_id?.takeIf { it > 0 }?.let(onOpenInfo) }
                    }
                    ChatMsgType.ORDER_CARD -> {
                        val card = m.order_card
                        CardBubble(
                            cover = card?.cover_url,
                            title = card?.title.orEmpty(),
                            sub = card?.status_text.orEmpty(),
                            tag = "订单",
                        ) {
                            // With a missing card the tap does nothing. A positive refund_id takes
                            // precedence over the order, so a card carrying both opens the refund.
                            if (card == null) return@CardBubble
                            if (card.refund_id > 0L) onRefundDetail(card.refund_id, card.order_no)
                            else if (card.order_no > 0L) onOpenOrder(card.order_no)
                        }
                    }
                    ChatMsgType.COMPANY_INVITE_CARD -> {
                        val card = m.company_invite_card
                        CardBubble(
                            cover = card?.cover_url,
                            title = card?.let { "邀请加入「${it.company_name}」" }.orEmpty(),
                            sub = listOfNotNull(card?.job_title_name, card?.status_text)
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            tag = "企业邀请",
                        ) { card?.invite_id?.takeIf { it > 0L }?.let(onOpenCompanyInvite) }
                    }
                    else -> TextBubble("[暂不支持的消息]", mine)
                }
            }
            // Only own messages carry the read mark. It follows is_read on the message, so it
            // changes only when the list delivers an updated item.
            if (mine) {
                Text(
                    if (m.is_read) "已读" else "未读",
                    color = if (m.is_read) Color(0xFFB0B0B0) else ChatGreen,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        if (mine) {
            Spacer(Modifier.width(8.dp))
            ChatAvatar(avatar, openProfile)
        }
    }
}

/**
 * Text bubbles grow with their content up to 240 dp and then wrap onto further lines.
 */
@Composable
private fun TextBubble(text: String, mine: Boolean) {
    Text(
        text = text,
        color = ChatTitleColor,
        fontSize = 15.sp,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (mine) BubbleMine else BubblePeer)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    )
}

/**
 * Cards have a fixed 240 dp width whatever their text, and the whole card is one click target.
 */
@Composable
private fun CardBubble(cover: String?, title: String, sub: String, tag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null cover still goes through resolveMediaUrl; the grey background shows when no image
        // loads.
        AsyncImage(
            model = resolveMediaUrl(cover),
            contentDescription = null,
            modifier = Modifier.size(56.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFFF0F0F0)),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column whatever width remains after the 56 dp cover and the
        // spacer.
        Column(Modifier.weight(1f)) {
            // Titles are limited to two lines, and the subtitle below to one, so every card stays
            // close to the cover's height.
            Text(title, color = ChatTitleColor, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) {
                Text(sub, color = ChatSubColor, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 2.dp))
            }
            // The tag is always shown, even when the title and subtitle are empty.
            Text(tag, color = ChatGreen, fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
