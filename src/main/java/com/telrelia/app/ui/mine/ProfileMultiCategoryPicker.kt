/*
 * Shows a full-screen dialog for picking several categories from a tree of CategoryNode values and
 * hands the chosen ids back to the caller. On opening, the caller's selectedIds and categoryNames
 * are copied into a local draft, and only the draft is edited. A left rail picks one top-level
 * node, and the right pane shows that node's descendants as chips; every chip tap goes through
 * toggleDraft. The confirm button passes the draft to onConfirm, while cancel or dismissing the
 * dialog calls onCancel and leaves the caller's data untouched.
 */
package com.telrelia.app.ui.mine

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telrelia.app.data.api.CategoryNode
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.AppToastHost

/**
 * maxCount caps how many ids the draft may hold, and its default of Int.MAX_VALUE means no cap.
 * onConfirm receives the draft ids in the order they were tapped, together with every name
 * collected while the dialog was open.
 */
@Composable
fun ProfileMultiCategoryPicker(
    visible: Boolean,
    loading: Boolean,
    categories: List<CategoryNode>,
    selectedIds: Set<Int>,
    categoryNames: Map<Int, String> = emptyMap(),
    maxCount: Int = Int.MAX_VALUE,
    subtitle: String? = null,
    showSelected: Boolean = false,
    onCancel: () -> Unit,
    onConfirm: (List<Int>, Map<Int, String>) -> Unit
) {
    // Returning early means none of the state below is created while the picker is hidden.
    if (!visible) return

    // draftIds is a List rather than a Set so that tags and the confirmed result keep the order of
    // selection.
    var draftIds by remember { mutableStateOf<List<Int>>(emptyList()) }
    var draftNames by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
    // By this point visible is always true, so the effect in practice re-runs whenever selectedIds
    // or categoryNames change. Each run overwrites the draft with the caller's values and discards
    // any edits made so far.
    LaunchedEffect(visible, selectedIds, categoryNames) {
        if (visible) {
            draftIds = selectedIds.toList()
            draftNames = categoryNames
        }
    }

    // This is recomputed only when the categories list instance changes, and it lets tags for
    // preselected ids show a name even when the caller supplied none.
    val allCategoryNames = remember(categories) { collectCategoryNames(categories) }
    // Adds or removes an id from the draft, refusing to go beyond maxCount.
    fun toggleDraft(id: Int, name: String) {
        // For example, with maxCount 3 and a draft of [4, 7, 9], tapping 7 gives [4, 9]. Tapping
        // 12 instead shows the toast and leaves the list unchanged.
        draftIds = when {
            draftIds.contains(id) -> draftIds.filterNot { it == id }
            draftIds.size >= maxCount -> {
                AppToast.show("最多选择${maxCount}个类目")
                draftIds
            }
            else -> draftIds + id
        }
        // The name is recorded even when the id was just removed or the add was refused, so
        // draftNames only ever grows and may hold ids that are not in draftIds.
        if (name.isNotBlank()) {
            draftNames = draftNames + (id to name)
        }
    }

    // Keying remember on categories resets the rail to the first entry whenever a new category
    // list arrives.
    var selectedIndex by remember(categories) { mutableIntStateOf(0) }
    // getOrNull yields null for an empty list, so children becomes empty and the right pane shows
    // nothing.
    val selectedCategory = categories.getOrNull(selectedIndex)
    val children = selectedCategory?.children.orEmpty()

    // usePlatformDefaultWidth = false lets the content fill the whole screen instead of the
    // platform's narrow dialog width.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("请选择类目", color = Color(0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = "取消",
                        color = Color(0xFF888888),
                        fontSize = 13.sp,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 12.dp)
                            .clickable { onCancel() }
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))
                if (subtitle != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart
                    ) {
                        Text(subtitle, color = Color(0xFF8A93A3), fontSize = 12.sp)
                    }
                }
                // The tag strip appears only when the caller asks for it and at least one id is in
                // the draft.
                if (showSelected && draftIds.isNotEmpty()) {
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each tag's label comes from tagLabel, which is given the tree-wide names
                        // as its categoryNames argument.
                        draftIds.forEach { id ->
                            SelectedCategoryTag(
                                text = tagLabel(allCategoryNames, draftNames, id),
                                onRemove = {
                                    draftIds = draftIds.filterNot { it == id }
                                }
                            )
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF5F6F8))
                }
                // Each of the three branches takes weight(1f) so that it fills the height left
                // between the header and the bottom of the column. The confirm button exists only
                // in the last branch, so the picker cannot be confirmed while loading or when
                // there are no categories.
                if (loading) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("类目加载中...", color = Color(0xFF999999))
                    }
                } else if (categories.isEmpty()) {
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text("暂无类目", color = Color(0xFF999999))
                    }
                } else {
                    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
                        Column(
                            modifier = Modifier
                                .width(100.dp)
                                .fillMaxHeight()
                                .background(Color(0xFFF7F8FA))
                                .verticalScroll(rememberScrollState())
                        ) {
                            // The rail row index, not the category id, is what selectedIndex
                            // tracks.
                            categories.forEachIndexed { index, node ->
                                val isSelected = index == selectedIndex
                                // clickable comes before padding so that the whole padded row
                                // responds to taps.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { selectedIndex = index }
                                        .background(if (isSelected) Color(0xFFEAF9F2) else Color.Transparent)
                                        .padding(horizontal = 6.dp, vertical = 14.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = node.category_name,
                                        color = if (isSelected) ProfileThemeGreen else Color(0xFF333333),
                                        fontSize = 13.sp,
                                        textAlign = TextAlign.Center,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2
                                    )
                                }
                                HorizontalDivider(color = Color(0xFFEEF0F3))
                            }
                        }

                        // This pane renders at most two levels below the selected top-level node.
                        // A child with no children is itself a chip, otherwise its direct children
                        // become chips, and any deeper nodes are not shown.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 8.dp, vertical = 8.dp)
                        ) {
                            // A top-level category without children is itself selectable.
                            if (children.isEmpty() && selectedCategory != null) {
                                ProfileCategoryChip(
                                    text = selectedCategory.category_name,
                                    selected = draftIds.contains(selectedCategory.category_id),
                                    onClick = { toggleDraft(selectedCategory.category_id, selectedCategory.category_name) }
                                )
                            } else {
                                // Each child always gets a bold heading, even when its own chip is
                                // the only thing listed under it.
                                children.forEach { child ->
                                    Text(
                                        text = child.category_name,
                                        modifier = Modifier
                                            .padding(top = 8.dp, bottom = 7.dp),
                                        color = Color(0xFF222222),
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    FlowRow(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalArrangement = Arrangement.spacedBy(8.dp)
                                    ) {
                                        if (child.children.isEmpty()) {
                                            ProfileCategoryChip(
                                                text = child.category_name,
                                                selected = draftIds.contains(child.category_id),
                                                onClick = { toggleDraft(child.category_id, child.category_name) }
                                            )
                                        } else {
                                            child.children.forEach { leaf ->
                                                ProfileCategoryChip(
                                                    text = leaf.category_name,
                                                    selected = draftIds.contains(leaf.category_id),
                                                    onClick = { toggleDraft(leaf.category_id, leaf.category_name) }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // enabled is always true, so an empty draft can be confirmed and is passed as
                    // an empty list.
                    ProfileFooterButton(
                        text = "确定",
                        enabled = true,
                        onClick = { onConfirm(draftIds, draftNames) }
                    )
                }
            }
            // The host sits last in the dialog's Box, so the maxCount toast raised from
            // toggleDraft draws above the picker content.
            AppToastHost()
        }
    }
}

// Prefers the draft name, then the name from the category tree, then the raw id.
private fun tagLabel(
    categoryNames: Map<Int, String>,
    draftNames: Map<Int, String>,
    id: Int
): String = draftNames[id]?.takeIf { it.isNotBlank() } ?: categoryNames[id] ?: id.toString()

/**
 * The walk is depth-first over the whole tree with no depth limit. If an id appears more than
 * once, the node visited later wins; for example, a root 5 named "A" with a child 5 named "B" maps
 * 5 to "B".
 */
private fun collectCategoryNames(categories: List<CategoryNode>): Map<Int, String> {
    val result = mutableMapOf<Int, String>()
    fun walk(nodes: List<CategoryNode>) {
        nodes.forEach { node ->
            result[node.category_id] = node.category_name
            // The recursion ends at nodes whose children list is empty.
            walk(node.children)
        }
    }
    walk(categories)
    return result
}

/**
 * Appearance depends only on selected, so selection state is owned entirely by the caller's draft.
 */
@Composable
private fun ProfileCategoryChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping before the background rounds the fill, and the padding after clickable keeps the
    // whole chip as the tap area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(5.dp))
            .background(if (selected) ProfileThemeGreen else Color(0xFFF3F4F6))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = text,
            color = if (selected) Color.White else Color(0xFF6C7380),
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun SelectedCategoryTag(text: String, onRemove: () -> Unit) {
    // The zero end padding lets the remove box sit flush against the tag's right edge.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFFEAF9F2))
            .padding(start = 3.dp, end = 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 93.dp),
            color = ProfileThemeGreen,
            fontSize = 10.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // The 20 dp box gives the small cross a larger tap area than the glyph itself, and only
        // this box, not the label, removes the tag.
        Box(
            modifier = Modifier
                .size(20.dp)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center
        ) {
            Text("✕", color = ProfileThemeGreen, fontSize = 10.sp, lineHeight = 12.sp)
        }
    }
}
