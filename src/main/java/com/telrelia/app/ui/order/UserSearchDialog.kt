/*
 * Shows a modal dialog where the user types a name or phone keyword, searches through
 * UserSearchViewModel and picks one matching user. Input, busy, searched and error state live in
 * this composable, while the result list lives in the view model and is cleared each time the
 * dialog enters composition. Both the keyboard search action and the search button go through
 * runSearch, which guards against empty keywords and overlapping searches and keeps the four state
 * values consistent. Picking a row calls onUserSelected and then onDismiss, and
 * UserSearchDialogScrim only adjusts the dim of the dialog window.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.data.repository.OrderRepository
import com.telrelia.app.media.resolveMediaUrl
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Passed to the dialog window's setDimAmount, where 0 means no dimming and 1 means fully black
 * behind the dialog.
 */
private const val UserSearchScrimAlpha = 0.45f
private val UserSearchGreen = Color(0xFF11B658)
private val UserSearchTextPrimary = Color(0xFF1D232F)
private val UserSearchTextHint = Color(0xFF8A93A3)
private val UserSearchError = Color(0xFFE54545)
internal val UserSearchLine = Color(0xFFEEEEEE)
private val UserSearchCancelText = Color(0xFF1F2532)

/**
 * 通用“搜索并选择对方用户”弹窗。
 *
 * 调用方提供标题文案、选中用户后的动作以及关闭动作。
 */
@Composable
fun UserSearchDialog(
    peerRoleLabel: String,
    onDismiss: () -> Unit,
    onUserSelected: (UserSearchResultItem) -> Unit,
    viewModel: UserSearchViewModel = viewModel()
) {
    var keyword by remember { mutableStateOf("") }
    var isSearching by remember { mutableStateOf(false) }
    // Only matters when results are empty: false shows the "type and search" prompt, and true
    // shows the "no matching user" text.
    var searched by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The default viewModel() is scoped to the surrounding ViewModelStoreOwner and can outlive the
    // dialog, so without this the last search's rows would reappear on the next opening.
    LaunchedEffect(Unit) {
        // 打开弹窗时清空上次的搜索结果。
        viewModel.clearResults()
    }

    // Turning off the platform default width lets the 320dp cap and fillMaxWidth below set the
    // card width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        UserSearchDialogScrim(UserSearchScrimAlpha)

        // widthIn comes before fillMaxWidth, so the card fills the available width only up to
        // 320dp.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "选择$peerRoleLabel",
                    modifier = Modifier.fillMaxWidth(),
                    color = UserSearchTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(14.dp))

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp)),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val textStyle = MaterialTheme.typography.bodyLarge.copy(
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Any edit clears the error and the searched flag, so an empty result area
                        // goes back to the prompt instead of claiming the new text found nothing.
                        BasicTextField(
                            value = keyword,
                            onValueChange = {
                                keyword = it
                                errorMessage = null
                                searched = false
                            },
                            modifier = Modifier.weight(1f),
                            textStyle = textStyle,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                scope.launch {
                                    // The keyboard path is not disabled while busy, but runSearch
                                    // reads isSearching through the lambda at call time and drops
                                    // the repeat.
                                    runSearch(
                                        model = viewModel,
                                        isSearching = { isSearching },
                                        setSearching = { isSearching = it },
                                        markSearched = { searched = true },
                                        setError = { errorMessage = it },
                                        keyword = keyword
                                    )
                                }
                            }),
                            singleLine = true,
                            cursorBrush = SolidColor(UserSearchGreen),
                            decorationBox = { innerTextField ->
                                if (keyword.isEmpty()) {
                                    Text(
                                        text = "请输入用户名或手机号",
                                        fontSize = 14.sp,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                innerTextField()
                            }
                        )
                    }

                    // The button is disabled and drawn at 60% alpha while a search runs. Its label
                    // also switches, so the user can see the request is pending.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .widthIn(min = 64.dp)
                            .background(UserSearchGreen.copy(alpha = if (isSearching) 0.6f else 1f))
                            .clickable(enabled = !isSearching) {
                                scope.launch {
                                    runSearch(
                                        model = viewModel,
                                        isSearching = { isSearching },
                                        setSearching = { isSearching = it },
                                        markSearched = { searched = true },
                                        setError = { errorMessage = it },
                                        keyword = keyword
                                    )
                                }
                            }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (isSearching) "搜索中" else "搜索",
                            color = Color.White,
                            fontSize = 14.sp
                        )
                    }
                }

                Spacer(Modifier.height(6.dp))

                // Branch order matters. An empty list during a search shows the busy text. An
                // empty list otherwise shows the prompt or no-match text. A non-empty list stays
                // visible during a follow-up search until the view model replaces it.
                when {
                    isSearching && viewModel.results.isEmpty() -> {
                        UserSearchPlaceholder("搜索中…")
                    }
                    viewModel.results.isEmpty() -> {
                        UserSearchPlaceholder(
                            when {
                                !searched -> "输入用户名或手机号后点击搜索"
                                else -> "未找到匹配的用户"
                            }
                        )
                    }
                    else -> {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(210.dp)
                        ) {
                            // Rows are keyed by user_id, and LazyColumn requires these keys to be
                            // unique within the list.
                            items(viewModel.results, key = { it.user_id }) { item ->
                                UserSearchResultItemRow(
                                    item = item,
                                    onClick = {
                                        onUserSelected(item)
                                        onDismiss()
                                    }
                                )
                            }
                        }
                    }
                }

                // Blank messages are treated like null, so an empty error string never adds the
                // extra spacing.
                if (!errorMessage.isNullOrBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = errorMessage.orEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        color = UserSearchError,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            Spacer(Modifier.height(4.dp))
            HorizontalDivider(thickness = 0.5.dp, color = UserSearchLine)
            // The cancel row only calls onDismiss, the same path as a back press or a tap outside
            // the dialog.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "取消",
                    color = UserSearchCancelText,
                    fontSize = 16.sp
                )
            }
        }
    }
}

/**
 * 将搜索输入收敛成一个函数，不论点击按钮还是键盘回车都走同一条逻辑。
 */
private suspend fun runSearch(
    model: UserSearchViewModel,
    isSearching: () -> Boolean,
    setSearching: (Boolean) -> Unit,
    markSearched: () -> Unit,
    setError: (String?) -> Unit,
    keyword: String
) {
    // The trimmed text is what gets sent. For example, "  abc " searches for "abc", while "   "
    // returns at once without marking searched, so the prompt stays.
    val trimmed = keyword.trim()
    if (trimmed.isEmpty() || isSearching()) return
    // Order: busy flag on first, then searched, then old error cleared, all before the suspend
    // call, so the next frame already shows the busy state.
    setSearching(true)
    markSearched()
    setError(null)
    try {
        model.searchUsers(trimmed)
    } catch (cancel: CancellationException) {
        throw cancel
    } catch (error: Exception) {
        // Results are cleared on failure so no stale list sits next to the error. Because searched
        // is already true, the result area then shows the no-match text above the error message.
        model.clearResults()
        // The shown message comes from OrderRepository.friendlyError, given the caught error and
        // the fallback label for a failed search.
        setError(OrderRepository().friendlyError(error, "搜索失败"))
    } finally {
        // Runs on success, failure and cancellation, so the button is never left disabled after a
        // search ends.
        setSearching(false)
    }
}

/**
 * The same search for callers that keep the dialog's flags in MutableState holders.
 */
internal suspend fun userSearchDialogRunSearch(
    model: UserSearchViewModel,
    isSearching: MutableState<Boolean>,
    hasSearched: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    keyword: String
) = runSearch(model, { isSearching.value }, { isSearching.value = it }, { hasSearched.value = true }, { errorMessage.value = it }, keyword)

@Composable
private fun UserSearchDialogScrim(alpha: Float) {
    // Inside a Dialog the composed view's parent implements DialogWindowProvider, which is how
    // this reaches the platform window. If the cast fails, nothing is changed.
    val view = LocalView.current
    // Keyed on view and alpha, so the dim is applied again only when either changes. onDispose
    // restores nothing, because the window goes away with the dialog.
    DisposableEffect(view, alpha) {
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        dialogWindow?.setDimAmount(alpha)
        onDispose { }
    }
}

/**
 * 结果区固定高度的占位提示。
 */
@Composable
private fun UserSearchPlaceholder(text: String) {
    // Uses the same 210dp height as the result list, so switching between placeholder and results
    // does not resize the dialog.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(210.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = UserSearchTextHint,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun UserSearchResultItemRow(
    item: UserSearchResultItem,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null avatar becomes an empty string before resolveMediaUrl. If the resolved URL is
        // blank, the model becomes the default avatar drawable id instead of a string. Remembered
        // per avatar value so the resolution does not rerun on every recomposition.
        val avatarUrl = remember(item.avatar) {
            resolveMediaUrl(item.avatar ?: "").ifBlank { R.drawable.user_default }
        }
        // The default avatar is also used while loading and on failure, so a row never shows an
        // empty circle except over the grey background.
        AsyncImage(
            model = avatarUrl,
            contentDescription = null,
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0xFFE8E8E8)),
            placeholder = painterResource(R.drawable.user_default),
            error = painterResource(R.drawable.user_default),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // A blank username falls back to a label built from the id. For example, user_id 42
            // with username " " displays "用户42".
            val displayName = item.username
                .takeIf { it.isNotBlank() }
                ?: "用户${item.user_id}"
            Text(
                text = displayName,
                color = UserSearchTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The phone line is left out entirely when phone_display is null or empty, which
            // leaves the row with only the name line.
            if (!item.phone_display.isNullOrEmpty()) {
                Text(
                    text = item.phone_display,
                    color = UserSearchTextHint,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
    }
}
