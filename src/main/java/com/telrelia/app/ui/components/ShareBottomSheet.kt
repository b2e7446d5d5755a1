/*
 * The share sheet for a listing, a company or a user page. ShareSheetPayload carries what the
 * sheet and the poster need: the title and description, the mini-program page and scene, and the
 * poster's cover, avatar, user line, location and price. ShareBottomSheet offers the link channels
 * (WeChat, Moments, QQ, copy, system share), which fetch a mini-program link through the share
 * repository and pass ShareLinks' text to ShareHelper, and a poster, which SharePosterGenerator
 * draws; the poster can then be saved to the album or shared as an image. The poster bitmap is
 * recycled when the sheet leaves composition.
 */
package com.telrelia.app.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorEvents
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.util.MiniProgramShare
import com.telrelia.app.util.ShareHelper
import com.telrelia.app.util.ShareLinks
import com.telrelia.app.util.SharePosterGenerator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 分享内容。[miniProgramPage]/[miniProgramScene] 决定小程序链接与小程序码指向的页面；
 * poster* 与 [coverImageUrl]、[avatarUrl] 只用于海报。
 */
data class ShareSheetPayload(
    val title: String,
    val description: String? = null,
    val miniProgramPage: String,
    val miniProgramScene: String,
    val coverImageUrl: String? = null,
    val avatarUrl: String? = null,
    val posterUserLine: String? = null,
    val posterLocation: String? = null,
    val posterPrice: String? = null,
    /** 上报用：分享对象类型（info / company / user）与其 id */
    val contentType: String,
    val contentId: Int,
    val trackSource: String? = null,
) {
    /** 海报正文：有描述时用描述，否则用标题。 */
    val posterDescription: String
        get() = description?.trim()?.takeIf { it.isNotEmpty() } ?: title
}

/**
 * Shows nothing unless [visible]. Link channels close the sheet once the link has been handed on;
 * the poster view stays open so that saving and sharing can use the same bitmap.
 */
@Composable
fun ShareBottomSheet(
    visible: Boolean,
    payload: ShareSheetPayload,
    onDismiss: () -> Unit,
    activity: ComponentActivity? = null,
) {
    // Returning before any remember means that hiding the sheet drops everything below from
    // composition. The cached link, the loading flags and the poster are forgotten, and the
    // DisposableEffect disposes. Reopening starts fresh and tracks another open event.
    if (!visible) return
    // When an activity is given, it is the context for poster generation and every share hand-off;
    // otherwise the composition's local context is used.
    val context: Context = activity ?: LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is read once each time the sheet enters composition, not on every
    // recomposition.
    val repo = remember { TelreliaApp.instance.shareRepository }
    // The fetched link is kept while the sheet is open, so a second channel does not fetch again.
    var linkText by remember(payload) { mutableStateOf<String?>(null) }
    // One flag serves all five link channels, so while any fetch runs, every link channel is
    // blocked and the spinner shows.
    var linkLoading by remember { mutableStateOf(false) }
    var posterLoading by remember { mutableStateOf(false) }
    // The holder itself is kept, not just its value, so the effect started once with key Unit can
    // still reach a bitmap that is set later.
    val posterState = remember { mutableStateOf<Bitmap?>(null) }
    val poster = posterState.value
    // With key Unit this effect starts once per showing and disposes when visible turns false or
    // the sheet leaves composition.
    DisposableEffect(Unit) { PosterBitmapDisposableEffect(posterState) }

    // source falls back to contentType. For example, a payload with contentType "info" and no
    // trackSource sends source "info" and content_type "info". Channel events add a "channel"
    // entry to this map.
    val trackProps = mapOf(
        "source" to (payload.trackSource ?: payload.contentType),
        "content_type" to payload.contentType,
        "content_id" to payload.contentId,
    )
    // Keyed on the payload, so the open event fires when the sheet appears and again only if an
    // unequal payload arrives while it stays open. An equal data class value does not refire it.
    LaunchedEffect(payload) {
        BehaviorTracker.track(BehaviorEvents.SHARE_SHEET_OPEN, trackProps)
    }

    // Fetches the link once; a failure shows the repository's message and gives null.
    suspend fun shareText(): String? {
        // A cached text returns at once with no network call, so a second channel reuses the first
        // fetch.
        linkText?.let { return it }
        return try {
            // The page comes straight from the payload, and the query is built from the scene by
            // MiniProgramShare.queryFromScene before the link is requested.
            val link = repo.fetchUrlLink(
                payload.miniProgramPage,
                MiniProgramShare.queryFromScene(payload.miniProgramScene),
            )
            // The text is cached only on success; a failure leaves linkText null, so the next tap
            // fetches again.
            ShareLinks.shareText(payload.title, link).also { linkText = it }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppToast.show(repo.friendlyError(e))
            null
        }
    }

    // action is the channel-specific hand-off, and it receives the finished share text.
    fun shareLink(channel: String, action: (String) -> Unit) {
        // A tap while a fetch is running is dropped, not queued.
        if (linkLoading) return
        // Tracking happens before the fetch, so a failed fetch is still recorded as a submit with
        // its channel, for example "qq".
        BehaviorTracker.track(BehaviorEvents.SHARE_SUBMIT, trackProps + ("channel" to channel))
        linkLoading = true
        scope.launch {
            // The finally block clears the flag after success, failure or cancellation; without it
            // the spinner would stay and every link channel would remain blocked.
            val text = try {
                shareText()
            } finally {
                linkLoading = false
            }
            // The hand-off starts activities and toasts, so it runs on the main thread.
            if (text != null) withContext(Dispatchers.Main) {
                // The hand-off runs before the sheet closes. When the fetch failed and text is
                // null, neither runs, and the sheet stays open for a retry.
                action(text)
                onDismiss()
            }
        }
    }

    // Poster generation is tracked and launched here. Once a poster exists, the sheet shows it in
    // place of the channel list.
    fun makePoster() {
        // poster is the value read in this composition. A non-null value means a poster is already
        // shown, so a second generation is not started.
        if (posterLoading || poster != null) return
        BehaviorTracker.track(BehaviorEvents.SHARE_SUBMIT, trackProps + ("channel" to "poster"))
        posterLoading = true
        scope.launch {
            try {
                // Setting the holder recomposes the sheet into the poster branch.
                posterState.value = SharePosterGenerator.generate(context, payload)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the sheet stays in the link view. Because poster is still null and
                // the finally block resets posterLoading, the user can tap the poster channel
                // again.
                AppToast.show("海报生成失败，请稍后重试")
            } finally {
                posterLoading = false
            }
        }
    }

    // usePlatformDefaultWidth set to false lets the content span the whole window width, so the
    // scrim can cover the screen. onDismissRequest handles back presses.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // A tap anywhere on the scrim outside the panel dismisses, with no ripple because
        // indication is null.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x66000000))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss,
                ),
        ) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    // Taps on the panel itself must not reach the scrim's dismiss.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Once a poster is set, the channel list is replaced and nothing leads back to it.
                // Only closing the sheet resets the view.
                if (poster != null) {
                    // remember keyed on the bitmap converts it once per poster instead of on every
                    // recomposition.
                    Image(
                        bitmap = remember(poster) { poster.asImageBitmap() },
                        contentDescription = "分享海报",
                        modifier = Modifier
                            .padding(top = 16.dp)
                            .height(360.dp),
                        contentScale = ContentScale.Fit,
                    )
                    // None of the poster actions dismiss the sheet, so the same bitmap can be
                    // saved and then shared.
                    ShareChannelRow {
                        ShareChannel(Icons.Filled.Download, "保存到相册", Color(0xFF11B658)) {
                            BehaviorTracker.track(BehaviorEvents.SHARE_SUBMIT, trackProps + ("channel" to "poster_save"))
                            // Saving runs in the sheet's scope, so it is cancelled if the sheet
                            // leaves composition before it finishes.
                            scope.launch { ShareHelper.savePosterToAlbum(context, poster) }
                        }
                        ShareChannel(Icons.Filled.Chat, "微信好友", Color(0xFF07C160)) {
                            BehaviorTracker.track(BehaviorEvents.SHARE_SUBMIT, trackProps + ("channel" to "poster_wechat"))
                            // The package name targets the app directly, and the label is passed
                            // along with it.
                            scope.launch { ShareHelper.sharePosterToApp(context, "com.tencent.mm", poster, "微信") }
                        }
                        ShareChannel(Icons.Filled.MoreHoriz, "更多", Color(0xFF8A8F99)) {
                            BehaviorTracker.track(BehaviorEvents.SHARE_SUBMIT, trackProps + ("channel" to "poster_system"))
                            // The system share is the fallback for any other target app.
                            scope.launch { ShareHelper.sharePoster(context, poster) }
                        }
                    }
                } else {
                    Text(
                        text = "分享到",
                        modifier = Modifier.padding(top = 16.dp),
                        fontSize = 15.sp,
                        color = Color(0xFF1F2733),
                    )
                    // Link channels sit in two rows of three, and every link channel goes through
                    // shareLink with its own channel name.
                    ShareChannelRow {
                        ShareChannel(Icons.Filled.Chat, "微信", Color(0xFF07C160)) {
                            // it is the cached or freshly fetched share text, and every link
                            // channel receives the same string.
                            shareLink("wechat") { ShareHelper.shareTextToApp(context, "com.tencent.mm", it, "微信") }
                        }
                        ShareChannel(Icons.Filled.PhotoCamera, "朋友圈", Color(0xFF07C160)) {
                            // Moments uses its own package string but the same label as the WeChat
                            // channel.
                            shareLink("moments") { ShareHelper.shareTextToApp(context, "com.tencent.mm.moments", it, "微信") }
                        }
                        ShareChannel(Icons.Filled.Forum, "QQ", Color(0xFF12B7F5)) {
                            shareLink("qq") { ShareHelper.shareTextToApp(context, "com.tencent.mobileqq", it, "QQ") }
                        }
                    }
                    ShareChannelRow {
                        ShareChannel(Icons.Filled.Link, "复制链接", Color(0xFF8A8F99)) {
                            shareLink("copy") { ShareHelper.copyToClipboard(context, it) }
                        }
                        // This is the only channel that bypasses shareLink. A running link fetch
                        // does not block it, and a running poster does not block the link
                        // channels.
                        ShareChannel(Icons.Filled.Image, "生成海报", Color(0xFFFF8A00)) { makePoster() }
                        ShareChannel(Icons.Filled.MoreHoriz, "更多", Color(0xFF8A8F99)) {
                            shareLink("system") { ShareHelper.shareText(context, it) }
                        }
                    }
                }
                // A single spinner covers both kinds of work and sits below the channel rows of
                // whichever view is shown.
                if (linkLoading || posterLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .padding(bottom = 8.dp)
                            .size(22.dp),
                        color = Color(0xFF11B658),
                        strokeWidth = 2.dp,
                    )
                }
                HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
                // Cancel calls onDismiss, the same as the scrim and the back press.
                Text(
                    text = "取消",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 14.dp),
                    fontSize = 16.sp,
                    color = Color(0xFF333333),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun ShareChannelRow(content: @Composable () -> Unit) {
    // SpaceEvenly gives the three channels of a row equal gaps at both ends and between them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) { content() }
}

/**
 * The whole column, icon and label together, is the touch target. The icon has no description
 * because the label beside it names the channel.
 */
@Composable
private fun ShareChannel(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(Color(0xFFF5F6F8), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A 26dp icon is centred in a 48dp light circle, leaving 11dp on each side.
            Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(26.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, color = Color(0xFF666666))
    }
}
