/*
 * Builds the screen for writing and sending a feedback report: a required text body, an optional
 * contact field and up to nine picked images. The text fields and the picker write into remembered
 * state, and submit() reads that state when it runs. When submit() runs, it uploads each image and
 * passes the returned URLs with the text to FeedbackRepository. It keeps one request id until a
 * submit succeeds, so a retry after a failure reuses it. Layout coordinates for the viewport, the
 * submit bar, each field and the form's bottom edge go to the form IME scroll host, which works
 * together with the bottom spacer to keep the focused field clear of the keyboard.
 */
package com.telrelia.app.ui.mine

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.repository.FeedbackRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.rememberFormImeScroll
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sets both the merge limit in the picker callback and whether the add-image tile is shown.
 */
private const val MaxImages = 9

/**
 * onBack goes to the top bar, and onSubmitted runs only after the repository call succeeds.
 */
@Composable
fun FeedbackSubmitScreen(
    onBack: () -> Unit,
    onSubmitted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val controller = LocalSoftwareKeyboardController.current

    val scrollState = rememberScrollState()
    val formImeScroll = rememberFormImeScroll(scrollState)
    val host = formImeScroll.host
    val contentBringIntoView = remember { BringIntoViewRequester() }
    val contactBringIntoView = remember { BringIntoViewRequester() }
    val contentFocusRequester = remember { FocusRequester() }
    val contactFocusRequester = remember { FocusRequester() }
    // The last layout coordinates of each field, passed to host.onFieldFocused; they stay null
    // until the field's first layout.
    val contentCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val contactCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // These hold the focus state from the last callback, so focus handling runs only when focus
    // actually changes.
    val contentFocused = remember { mutableStateOf(false) }
    val contactFocused = remember { mutableStateOf(false) }
    val contentText = remember { mutableStateOf("") }
    val contactText = remember { mutableStateOf("") }
    val imageUris = remember { mutableStateOf<List<Uri>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    // Stays null until the first submit attempt, and goes back to null after a success.
    val idempotencyKey = remember { mutableStateOf<String?>(null) }

    // Reuses the same request id across retries until a submit succeeds.
    fun sessionIdempotencyKey(): String {
        idempotencyKey.value?.let { return it }
        val key = createClientRequestId()
        idempotencyKey.value = key
        return key
    }

    // Scrolls the content field into view, focuses it and opens the keyboard.
    fun locateContentField() {
        scope.launch {
            delay(120)
            // The host gets the requester and coordinates before focus is requested, and the
            // keyboard opens only after a second wait.
            host.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords.value)
            delay(280)
            // requestFocus throws if the requester is not attached to a focus target, so the
            // failure is caught here and the keyboard is still shown.
            runCatching { contentFocusRequester.requestFocus() }
            controller?.show()
        }
    }

    // GetMultipleContents hands back the chosen URIs, and an empty list when the user cancels, in
    // which case nothing changes.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        // This counts the free slots before the merge; a full list shows the limit toast and
        // ignores the new pick.
        val remaining = MaxImages - imageUris.value.size
        if (remaining <= 0) {
            AppToast.show("最多上传 9 张图片")
            return@rememberLauncherForActivityResult
        }
        // Choosing more than the free slots only shows the toast; the merge below still adds as
        // many as fit.
        if (uris.size > remaining) {
            AppToast.show("最多上传 9 张图片")
        }
        // distinct runs before take, so duplicates don't use up slots. With 7 held and 3 picked,
        // one of them already held, the toast shows because 3 > 2, but the distinct list has
        // exactly 9 and every new image is kept.
        imageUris.value = (imageUris.value + uris).distinct().take(MaxImages)
    }

    // Checks run in order: empty text stops first and moves focus to the field, then an active
    // submit stops a second tap.
    fun submit() {
        val text = contentText.value.trim()
        // Text made only of whitespace counts as empty, and the trimmed text is what gets sent.
        if (text.isEmpty()) {
            AppToast.show("请填写反馈内容")
            locateContentField()
            return
        }
        if (submitting.value) return
        // The flag is set before the coroutine starts, so a second tap before recomposition still
        // returns early at the check above; it also disables the button, fields and image
        // controls.
        submitting.value = true
        scope.launch {
            // The key is taken inside the coroutine. After a failed attempt it is still set, so
            // the next attempt sends the same id.
            val reqId = sessionIdempotencyKey()
            val result = runCatching {
                // map runs the uploads one after another in list order, and the URLs come back in
                // the same order. If any upload throws, the whole submission fails inside
                // runCatching and the repository is not called.
                val urls = imageUris.value.map { uri ->
                    MediaUploadRepository.uploadImageFromUri(context, uri)
                }
                // A blank contact is sent as null instead of an empty string.
                FeedbackRepository().submit(
                    content = text,
                    contact = contactText.value.trim().takeIf { it.isNotBlank() },
                    images = urls,
                    idempotencyKey = reqId,
                )
            }
            result
                .onSuccess {
                    // Clearing the key means the next submit on this screen gets a new id.
                    idempotencyKey.value = null
                    AppToast.show("提交成功")
                    onSubmitted()
                }
                .onFailure { e ->
                    AppToast.show(mapHttpFailureMessage(e, "提交失败"))
                }
            // This runs after either outcome, so the screen becomes editable again after a
            // failure; on success onSubmitted has already run by this point.
            submitting.value = false
        }
    }

    // The bottom bar is padded by the union of the IME and navigation bar insets, which takes the
    // larger one on each side, so it rests on top of the keyboard when it is open. The body column
    // reports its coordinates before verticalScroll, so host.viewportCoords describes the visible
    // area and not the scrolled content.
    Scaffold(
        topBar = {
            MineSubPageTopBar(title = "提交反馈", onBack = onBack)
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF5F6F8))
                    .windowInsetsPadding(
                        WindowInsets.ime.union(WindowInsets.navigationBars),
                    )
                    .onGloballyPositioned { host.submitBarCoords = it }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                // onClick goes through submit(), which repeats the checks for empty text and an
                // active submit even when the button is enabled.
                Button(
                    onClick = { submit() },
                    enabled = !submitting.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1F2733)),
                ) {
                    if (submitting.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("提交", fontSize = 15.sp)
                    }
                }
            }
        },
        containerColor = Color(0xFFF5F6F8),
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .onGloballyPositioned { host.viewportCoords = it }
                .verticalScroll(scrollState)
                .padding(16.dp),
        ) {
            // onValueChange drops any edit that would go past 2000 characters. Pasting text that
            // would reach 2001 leaves the earlier text unchanged instead of cutting it.
            OutlinedTextField(
                value = contentText.value,
                onValueChange = { if (it.length <= 2000) contentText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .bringIntoViewRequester(contentBringIntoView)
                    .onGloballyPositioned { contentCoords.value = it }
                    .focusRequester(contentFocusRequester)
                    .onFocusChanged { focus ->
                        when {
                            // Only the change from unfocused to focused tells the host, so
                            // onFieldFocused runs once each time the field gains focus.
                            focus.isFocused && !contentFocused.value -> {
                                host.onFieldFocused(contentBringIntoView, fieldCoords = contentCoords.value)
                            }
                            // markBlurred runs only when focus is actually lost, and the stored
                            // flag is updated after both checks.
                            !focus.isFocused && contentFocused.value -> host.markBlurred()
                        }
                        contentFocused.value = focus.isFocused
                    },
                enabled = !submitting.value,
                placeholder = { Text("请描述您的问题或建议") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            )
            Spacer(Modifier.height(12.dp))
            // Works like the content field, with a 64-character limit and a single line; its text
            // is optional when submitting.
            OutlinedTextField(
                value = contactText.value,
                onValueChange = { if (it.length <= 64) contactText.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .bringIntoViewRequester(contactBringIntoView)
                    .onGloballyPositioned { contactCoords.value = it }
                    .focusRequester(contactFocusRequester)
                    .onFocusChanged { focus ->
                        when {
                            focus.isFocused && !contactFocused.value -> {
                                host.onFieldFocused(contactBringIntoView, fieldCoords = contactCoords.value)
                            }
                            !focus.isFocused && contactFocused.value -> host.markBlurred()
                        }
                        contactFocused.value = focus.isFocused
                    },
                enabled = !submitting.value,
                placeholder = { Text("联系方式（选填）") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "图片（选填，最多 9 张）",
                color = Color(0xFF5A6575),
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The index captured here is the one the delete button uses, so each button
                // removes the item at its position in this composition.
                imageUris.value.forEachIndexed { index, uri ->
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White),
                    ) {
                        AsyncImage(
                            model = uri,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                        // This builds a new list without that position, so duplicates can't cause
                        // the wrong item to be removed.
                        IconButton(
                            onClick = {
                                imageUris.value = imageUris.value.filterIndexed { i, _ -> i != index }
                            },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(24.dp),
                            enabled = !submitting.value,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Close,
                                contentDescription = "删除",
                                modifier = Modifier.size(14.dp),
                                tint = Color(0xFF6C7A89),
                            )
                        }
                    }
                }
                // The add tile disappears once nine images are held, so the picker can't be opened
                // at the limit.
                if (imageUris.value.size < MaxImages) {
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, Color(0xFFDCDFE6), RoundedCornerShape(8.dp))
                            .background(Color.White)
                            .clickable(enabled = !submitting.value) {
                                // The MIME filter limits the system picker to images; the result
                                // goes to the merge logic in the picker callback.
                                picker.launch("image/*")
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Add,
                            contentDescription = "添加图片",
                            tint = Color(0xFF8A93A3),
                        )
                    }
                }
            }
            // This zero-height spacer marks the bottom edge of the form fields for the host. It
            // sits before the IME spacer so that the extra space is not counted.
            Spacer(
                modifier = Modifier
                    .height(0.dp)
                    .onGloballyPositioned {
                        host.formContentBottomCoords = it
                    },
            )
            // The height comes from formImeScroll, and it adds scroll room below the form so lower
            // fields can be scrolled above the keyboard.
            Spacer(Modifier.height(formImeScroll.bottomSpacer))
        }
    }
}
