/*
 * "我的发布": the user's own listings, backed by MyPublishViewModel. Status tabs (all, passed,
 * pending, rejected), a keyword search and three drop-down filters (category, supply or demand,
 * company) narrow the list; it pages when it nears its end. Each row shows the review status and,
 * for a rejected listing, the reason, and offers edit and delete; delete asks first. When the
 * publish form saves, it sets "my_publish_list_refresh" in this entry's SavedStateHandle and the
 * list reloads.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.data.api.MyPublishItem
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listCoverShowsPlay
import com.telrelia.app.media.listPriceText
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.components.SearchKeywordClearButton
import com.telrelia.app.ui.components.collectLoadMoreAtEnd

/** 发布表单保存后写入本页 SavedStateHandle 的刷新标记 */
const val MY_PUBLISH_LIST_REFRESH_KEY = "my_publish_list_refresh"

private val PublishGreen = Color(0xFF42B983)
private val PublishSubText = Color(0xFF7A7F88)

/** 审核状态：沿用筛选标签的文字 */
internal fun myPublishDisplayStatus(item: MyPublishItem): MyPublishDisplayStatus = when (item.status) {
    MyPublishFilter.Passed.status -> MyPublishDisplayStatus(MyPublishFilter.Passed.label, MyPublishStatusKind.Ok)
    MyPublishFilter.Rejected.status -> MyPublishDisplayStatus(MyPublishFilter.Rejected.label, MyPublishStatusKind.Bad)
    else -> MyPublishDisplayStatus(MyPublishFilter.Pending.label, MyPublishStatusKind.Pending)
}

/** 提交搜索：收起键盘与三个筛选菜单，再用当前输入搜索 */
internal fun submitSearch(
    dismissKeyboard: () -> Unit,
    vm: MyPublishViewModel,
    showCategoryMenu: MutableState<Boolean>,
    showInfoTypeMenu: MutableState<Boolean>,
    showCompanyMenu: MutableState<Boolean>,
) {
    dismissKeyboard()
    showCategoryMenu.value = false
    showInfoTypeMenu.value = false
    showCompanyMenu.value = false
    vm.search()
}

@Composable
fun MyPublishScreen(
    onBack: () -> Unit,
    onOpenDetail: (Int) -> Unit,
    onEditPost: (infoType: Int, infoId: Int) -> Unit,
    onOpenPublish: () -> Unit = {},
    savedStateHandle: SavedStateHandle? = null,
    vm: MyPublishViewModel = viewModel(),
) {
    val state by vm.state.collectAsState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val showCategoryMenu = remember { mutableStateOf(false) }
    val showInfoTypeMenu = remember { mutableStateOf(false) }
    val showCompanyMenu = remember { mutableStateOf(false) }
    // The info_id waiting for delete confirmation; 0 means no dialog.
    val deleteId = remember { mutableIntStateOf(0) }
    val dismissKeyboard: () -> Unit = remember(focusManager, keyboardController) {
        {
            focusManager.clearFocus()
            keyboardController?.hide()
        }
    }
    val onSubmitSearch = remember(vm) {
        SubmitSearchAction(dismissKeyboard, vm, showCategoryMenu, showInfoTypeMenu, showCompanyMenu)
    }

    LaunchedEffect(savedStateHandle) {
        val handle = savedStateHandle ?: return@LaunchedEffect
        // The flag is reset after each reload so the next save can raise it again.
        handle.getStateFlow(MY_PUBLISH_LIST_REFRESH_KEY, false).collect { refresh ->
            if (refresh) {
                vm.refresh(true)
                handle[MY_PUBLISH_LIST_REFRESH_KEY] = false
            }
        }
    }
    LaunchedEffect(state.filter, block = ScrollListToStart(listState))
    listState.collectLoadMoreAtEnd(
        enabled = state.loaded && !state.loading && state.hasMore && state.items.isNotEmpty(),
        loadingMore = state.loadingMore,
        triggerKey = state.sinceId,
    ) { vm.loadMore() }

    if (deleteId.intValue > 0) {
        val id = deleteId.intValue
        AppConfirmDialog(
            title = "删除信息",
            message = "删除后不可恢复，确定删除该条信息吗？",
            confirmText = "确认删除",
            onConfirm = {
                deleteId.intValue = 0
                vm.delete(id) { ok -> AppToast.show(if (ok) "已删除" else "删除失败") }
            },
            onDismiss = { deleteId.intValue = 0 },
        )
    }

    Scaffold(
        containerColor = Color(0xFFF6F7F9),
        topBar = {
            Column(Modifier.fillMaxWidth().background(Color.White)) {
                MineSubPageTopBar(title = "我的发布", onBack = { dismissKeyboard(); onBack() })
                // Status tabs; each one resets the other filters.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.SpaceAround,
                ) {
                    MyPublishFilter.entries.forEach { filter ->
                        val selected = state.filter == filter
                        Text(
                            text = filter.label,
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (selected) PublishGreen else Color(0xFF4A4F58),
                            modifier = Modifier
                                .clickable { dismissKeyboard(); vm.setFilter(filter) }
                                .padding(horizontal = 8.dp, vertical = 10.dp),
                        )
                    }
                }
                MyPublishSearchRow(
                    keyword = state.keywordInput,
                    onKeywordChange = vm::setKeywordInput,
                    onClear = vm::clearKeyword,
                    onSearch = onSubmitSearch,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 8.dp)
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val categoryLabel = state.categories.getOrNull(state.selectedCategoryIndex)
                        ?.category_name?.takeIf { state.selectedCategoryIndex > 0 } ?: "全部分类"
                    FilterMenu(categoryLabel, showCategoryMenu) {
                        state.categories.forEachIndexed { index, category ->
                            DropdownMenuItem(
                                text = { Text(category.category_name) },
                                onClick = { showCategoryMenu.value = false; vm.selectCategory(index) },
                            )
                        }
                    }
                    val infoTypeLabel = when (state.infoTypeFilter) {
                        0 -> "供应"
                        1 -> "求购"
                        else -> "全部类型"
                    }
                    FilterMenu(infoTypeLabel, showInfoTypeMenu) {
                        listOf<Pair<Int?, String>>(null to "全部类型", 0 to "供应", 1 to "求购").forEach { (type, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = { showInfoTypeMenu.value = false; vm.setInfoTypeFilter(type) },
                            )
                        }
                    }
                    if (state.companies.isNotEmpty()) {
                        val companyLabel = state.companies.firstOrNull { it.company_id == state.companyFilterId }
                            ?.company_name ?: "全部企业"
                        FilterMenu(companyLabel, showCompanyMenu) {
                            DropdownMenuItem(
                                text = { Text("全部企业") },
                                onClick = { showCompanyMenu.value = false; vm.setCompanyFilter(null) },
                            )
                            state.companies.forEach { company ->
                                DropdownMenuItem(
                                    text = { Text(company.company_name) },
                                    onClick = { showCompanyMenu.value = false; vm.setCompanyFilter(company.company_id) },
                                )
                            }
                        }
                    }
                }
            }
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val items = state.items
            when {
                !state.loaded && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = PublishGreen)
                }
                items.isEmpty() -> Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = "暂无发布信息", fontSize = 14.sp, color = Color(0xFF888888))
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "去发布",
                        fontSize = 14.sp,
                        color = Color.White,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(PublishGreen)
                            .clickable(onClick = onOpenPublish)
                            .padding(horizontal = 22.dp, vertical = 8.dp),
                    )
                }
                else -> LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    items(
                        count = items.size,
                        key = ItemsIndexedKey({ _, item -> item.info_id }, items),
                        contentType = ItemsIndexedContentType(items),
                        itemContent = { index ->
                            MyPublishItemContent(items, onOpenDetail, onEditPost, deleteId).invoke(this, index)
                        },
                    )
                    if (state.loadingMore) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = PublishGreen, strokeWidth = 2.dp)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MyPublishSearchRow(
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFF7F9FC))
                .border(1.dp, Color(0xFFDBE1EA), RoundedCornerShape(6.dp))
                .padding(start = 9.dp, end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicTextField(
                value = keyword,
                onValueChange = onKeywordChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = TextStyle(color = Color(0xFF1F2937), fontSize = 13.sp),
                cursorBrush = SolidColor(PublishGreen),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                decorationBox = { inner ->
                    if (keyword.isEmpty()) Text("搜索标题关键词", color = Color(0xFF94A3B8), fontSize = 13.sp)
                    inner()
                },
            )
            SearchKeywordClearButton(keyword.isNotEmpty(), onClear, Modifier.padding(start = 4.dp))
        }
        Box(
            modifier = Modifier
                .width(48.dp)
                .height(34.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(PublishGreen)
                .clickable(onClick = onSearch),
            contentAlignment = Alignment.Center,
        ) {
            Text("搜索", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
private fun FilterMenu(
    label: String,
    expanded: MutableState<Boolean>,
    items: @Composable () -> Unit,
) {
    Box {
        Text(
            text = "$label ▾",
            fontSize = 13.sp,
            color = Color(0xFF4A4F58),
            maxLines = 1,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFFF2F3F5))
                .clickable { expanded.value = !expanded.value }
                .padding(horizontal = 12.dp, vertical = 5.dp),
        )
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            items()
        }
    }
}

/** 我的发布的一行：封面、标题、价格、审核状态与编辑/删除 */
@Composable
internal fun MyPublishRow(
    item: MyPublishItem,
    topPadding: Dp,
    onOpenDetail: () -> Unit,
    onDelete: () -> Unit,
    onEdit: () -> Unit,
) {
    val status = myPublishDisplayStatus(item)
    val statusColor = when (status.kind) {
        MyPublishStatusKind.Ok -> PublishGreen
        MyPublishStatusKind.Pending -> Color(0xFFF5A623)
        MyPublishStatusKind.Bad -> Color(0xFFE53935)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .background(Color.White)
            .clickable(onClick = onOpenDetail)
            .padding(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MediaCover(
                firstStaticCoverUrl(item.cover_url, item.video_cover_urls),
                Modifier.size(72.dp).clip(RoundedCornerShape(5.dp)),
                compact = true,
                isVideo = listCoverShowsPlay(item.cover_url, item.video_cover_urls),
            )
            Column(modifier = Modifier.weight(1f).height(72.dp), verticalArrangement = Arrangement.SpaceBetween) {
                Text(
                    text = item.title.trim().ifBlank { if (item.info_type == 1) "【求购】" else "【供应】" },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF222222),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = listPriceText(item.price_min, item.price_max),
                    fontSize = 14.sp,
                    color = Color(0xFFE53935),
                    maxLines = 1,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = item.updated_at?.trim().orEmpty().ifBlank { "--" },
                        fontSize = 12.sp,
                        color = PublishSubText,
                        modifier = Modifier.weight(1f),
                    )
                    Text(text = status.text, fontSize = 12.sp, color = statusColor)
                }
            }
        }
        if (status.kind == MyPublishStatusKind.Bad && !item.reject_reason.isNullOrBlank()) {
            Text(
                text = "原因：${item.reject_reason.trim()}",
                fontSize = 12.sp,
                color = Color(0xFFE53935),
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            MyPublishAction("编辑", PublishGreen, onEdit)
            MyPublishAction("删除", Color(0xFF8A9199), onDelete)
        }
    }
}

@Composable
private fun MyPublishAction(label: String, color: Color, onClick: () -> Unit) {
    Text(
        text = label,
        fontSize = 13.sp,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .border(1.dp, color, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 4.dp),
    )
}
