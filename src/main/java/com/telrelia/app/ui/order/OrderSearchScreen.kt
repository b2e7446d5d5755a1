/*
 * Renders an order search page with a top bar and a body below it. The top bar holds a back
 * button, a single-line keyword field and a search button; the body shows either an empty-state
 * message or wrapped history tags. The field text lives in remembered local state seeded from
 * initialQuery, while the tags come from collecting the view model's history flow. All three
 * search paths (the keyboard's search action, the search button and tapping a tag) go through the
 * local submit function. Submit lets the model commit the raw text in a coroutine and calls
 * onSearch only with a non-null keyword.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.R
import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.SearchKeywordClearButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

const val OrderSearchKeywordKey = "order_search_q"

const val OrderSearchNonceKey = "order_search_nonce"

/**
 * Shared by the scaffold container and the rounded field background, so the field blends with the
 * page colour.
 */
private val PageBg = Color(0xFFF5F6F8)
private const val SearchPlaceholder = "输入商品名称/订单编号"

@Composable
fun OrderSearchScreen(
    onBack: () -> Unit,
    onSearch: (String) -> Unit,
    initialQuery: String = "",
    model: OrderSearchViewModel = viewModel(),
) {
    val historyState by model.history.collectAsState()
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered without keys, so the trimmed seed is computed once and a later initialQuery does
    // not reset the field. The cursor starts at the end: initialQuery "  abc " becomes "abc" with
    // the selection at 3.
    var queryValue by remember {
        val seed = initialQuery.trim()
        mutableStateOf(TextFieldValue(seed, selection = TextRange(seed.length)))
    }

    // Short delay so the field is attached before focusing and raising the keyboard.
    LaunchedEffect(Unit) {
        delay(48)
        focusRequester.requestFocus()
        // The controller may be null, in which case only focus is requested and the keyboard is
        // left alone.
        keyboard?.show()
    }

    // Uses the scope from rememberCoroutineScope, so a pending commit is cancelled if the screen
    // leaves composition. A null result from commit shows a toast and stops, keeping focus and
    // keyboard so the user can keep typing. Otherwise onSearch receives the keyword returned by
    // commit, not the raw text passed in.
    fun submit(raw: String) {
        scope.launch {
            val kw = model.commit(raw)
            if (kw == null) {
                AppToast.show("请输入关键词")
                return@launch
            }
            // Focus is cleared and the keyboard hidden before control passes to onSearch, so the
            // keyboard is already down when the caller reacts.
            focusManager.clearFocus()
            keyboard?.hide()
            onSearch(kw)
        }
    }

    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .statusBarsPadding()
                    .padding(start = 0.dp, end = 12.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clickable comes before sizeIn and padding, so the whole box, at least 48dp
                // tall, responds to taps, not just the icon.
                Box(
                    modifier = Modifier
                        .clickable(onClick = onBack)
                        .sizeIn(minWidth = 32.dp, minHeight = 48.dp)
                        .padding(start = 12.dp, end = 6.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { AppBackIcon() }
                // Weight 1 lets the field take the width left between the back box and the fixed
                // 64dp search button.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(PageBg),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(start = 10.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_search_home),
                            null,
                            modifier = Modifier.size(16.dp),
                            tint = Color(0xFF94A3B8),
                        )
                        // The whole TextFieldValue is stored on each change so cursor and
                        // selection survive recomposition, not just the text.
                        BasicTextField(
                            value = queryValue,
                            onValueChange = { queryValue = it },
                            singleLine = true,
                            textStyle = TextStyle(
                                color = Color(0xFF1D232F),
                                fontSize = 14.sp,
                            ),
                            cursorBrush = SolidColor(OrderGreen),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { submit(queryValue.text) }),
                            modifier = Modifier
                                .weight(1f)
                                .padding(start = 6.dp)
                                .focusRequester(focusRequester),
                            decorationBox = { inner ->
                                if (queryValue.text.isEmpty()) {
                                    Text(
                                        SearchPlaceholder,
                                        color = Color(0xFF94A3B8),
                                        fontSize = 14.sp,
                                    )
                                }
                                inner()
                            },
                        )
                        // Visible only while there is text. Clearing replaces the value with an
                        // empty one, which also puts the cursor at 0.
                        SearchKeywordClearButton(
                            visible = queryValue.text.isNotEmpty(),
                            onClear = { queryValue = TextFieldValue("") },
                            modifier = Modifier.padding(start = 4.dp),
                        )
                    }
                }
                // Submits the same current field text as the keyboard search action. It uses the
                // same 36dp height as the field.
                Box(
                    modifier = Modifier
                        .width(64.dp)
                        .height(36.dp)
                        .background(OrderGreen)
                        .clickable { submit(queryValue.text) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("搜索", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        containerColor = PageBg,
    ) { pad ->
        if (historyState.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                ListEmptyStatusText("暂无搜索历史")
            }
        } else {
            // The scaffold padding is applied before verticalScroll so content starts below the
            // top bar. The inner padding sits inside the scroll area as the content inset.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "搜索历史",
                        color = Color(0xFF222222),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Calls the model directly with no confirmation. The body switches to the
                    // empty message once the history flow emits an empty list.
                    Image(
                        painterResource(R.drawable.ic_trash),
                        contentDescription = "清空历史",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { model.clearHistory() },
                    )
                }
                FlowRow(
                    modifier = Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A tapped tag is submitted as-is without being copied into the field, so the
                    // field keeps whatever was typed.
                    historyState.forEach { tag ->
                        Text(
                            text = tag,
                            color = Color(0xFF333333),
                            fontSize = 13.sp,
                            modifier = Modifier
                                .background(Color(0xFFEEF0F3), RoundedCornerShape(5.dp))
                                .clickable { submit(tag) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        )
                    }
                }
            }
        }
    }
}
