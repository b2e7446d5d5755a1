/*
 * One feedback entry in full: its text, the attached images, the contact, the time and status, and
 * the platform's reply once there is one. The entry is fetched by id through
 * FeedbackRepository.detail; a failure shows its message, which a tap retries. Tapping an image
 * opens the fullscreen preview at that image.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.data.api.FeedbackItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.FeedbackRepository
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.ImageFullscreenPreview
import com.telrelia.app.ui.components.MineSubPageTopBar

@Composable
fun FeedbackDetailScreen(
    feedbackId: Long,
    onBack: () -> Unit,
) {
    // These three are keyed on feedbackId, so opening a different entry starts again from no item,
    // no error and attempt 0.
    var item by remember(feedbackId) { mutableStateOf<FeedbackItem?>(null) }
    var error by remember(feedbackId) { mutableStateOf<String?>(null) }
    var attempt by remember(feedbackId) { mutableIntStateOf(0) }
    // Index of the image shown fullscreen, or -1 when the preview is closed.
    var previewIndex by remember { mutableIntStateOf(-1) }

    // Reruns whenever feedbackId or attempt changes, cancelling any fetch still running. Clearing
    // error first brings back the spinner during a retry.
    LaunchedEffect(feedbackId, attempt) {
        error = null
        // The repository's error becomes a display message with "加载失败" as the fallback; a success
        // clears nothing else, because error was reset above.
        runCatching { FeedbackRepository().detail(feedbackId) }
            .onSuccess { item = it }
            .onFailure { error = mapHttpFailureMessage(it, "加载失败") }
    }

    Scaffold(
        topBar = { MineSubPageTopBar(title = "反馈详情", onBack = onBack) },
        containerColor = Color(0xFFF5F6F8),
    ) { padding ->
        val loaded = item
        // Copies to plain vals so the branches below can smart-cast; delegated state properties
        // cannot be smart-cast.
        val message = error
        // An error takes priority over any item still held from an earlier load.
        when {
            message != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // Tapping the message increments attempt, which restarts the effect above and
                // retries the fetch.
                Text(text = message, color = Color(0xFF8A9199), modifier = Modifier.clickable { attempt += 1 })
            }
            loaded == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF11B658))
            }
            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                // Each stored path is resolved to a loadable URL; the same list feeds both the
                // thumbnails and the preview.
                val imageUrls = loaded.images.map { resolveMediaUrl(it) }
                FeedbackCard(title = "反馈内容") {
                    Text(text = loaded.content, fontSize = 15.sp, lineHeight = 22.sp, color = Color(0xFF1F2733))
                    if (imageUrls.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The thumbnail's list index becomes previewIndex, so the preview
                            // opens at the image that was tapped.
                            imageUrls.forEachIndexed { index, url ->
                                AsyncImage(
                                    model = url,
                                    contentDescription = "反馈图片${index + 1}",
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier
                                        .size(76.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(Color(0xFFEEF2F7))
                                        .clickable { previewIndex = index },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // The contact line is skipped when the contact is null or blank.
                    loaded.contact?.takeIf { it.isNotBlank() }?.let {
                        Text(text = "联系方式：$it", fontSize = 13.sp, color = Color(0xFF8A9199))
                    }
                    // A null or whitespace-only created_at shows as "--".
                    Text(
                        text = "提交时间：${loaded.created_at?.trim().orEmpty().ifBlank { "--" }}",
                        fontSize = 13.sp,
                        color = Color(0xFF8A9199),
                    )
                    Text(text = "状态：${feedbackStatusText(loaded)}", fontSize = 13.sp, color = Color(0xFF8A9199))
                }
                Spacer(Modifier.height(10.dp))
                FeedbackCard(title = "平台回复") {
                    // A reply that is only whitespace counts as no reply, so the placeholder text
                    // is shown instead.
                    val reply = loaded.admin_reply?.trim().orEmpty()
                    if (reply.isBlank()) {
                        Text(text = "暂无回复，我们会尽快处理", fontSize = 14.sp, color = Color(0xFF8A9199))
                    } else {
                        Text(text = reply, fontSize = 15.sp, lineHeight = 22.sp, color = Color(0xFF1F2733))
                        // The reply time is shown only together with a non-blank reply, and only
                        // if handled_at itself is not blank.
                        loaded.handled_at?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(6.dp))
                            Text(text = "回复时间：$it", fontSize = 13.sp, color = Color(0xFF8A9199))
                        }
                    }
                }
                // -1 fails this range check, so the preview is closed; the check also blocks an
                // index left out of range when the image list is shorter.
                if (previewIndex in imageUrls.indices) {
                    ImageFullscreenPreview(
                        urls = imageUrls,
                        initialIndex = previewIndex,
                        onClose = { previewIndex = -1 },
                    )
                }
            }
        }
    }
}

/**
 * White rounded card with a bold title; both sections of the detail page use it so they share
 * padding and spacing.
 */
@Composable
private fun FeedbackCard(title: String, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Text(text = title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF1F2733))
        Spacer(Modifier.height(8.dp))
        content()
    }
}
