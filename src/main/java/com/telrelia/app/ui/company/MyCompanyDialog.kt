/*
 * Renders a dialog listing the user's companies, with the default company first, and gives each
 * row actions whose visibility depends on the row's flags. MyCompanyDialog sorts the list, draws
 * the header, the list and the close bar, and hands every row to MyCompanyRow with callbacks bound
 * to that item. Delete and unbind do not call the caller at once. They record the item and the
 * kind of action in local state, which opens a confirmation dialog, and only its confirm button
 * forwards to onDeleteCompany or onUnbindCompany. CompanyRowAction draws each pill-shaped button.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToastHost

/** 创建方最多拥有 5 家 */
private const val MaxCompanyCount = 5

/**
 * Palette shared by the dialog header, the rows and the action pills; the literal
 * Color(0x1A11B658) used below is a translucent tint of the same green as MineCompanyGreen.
 */
private val MineCompanyGreen = Color(0xFF11B658)
private val MineCompanyTextPrimary = Color(0xFF1D232F)
private val MineCompanyTextHint = Color(0xFF8A93A3)
private val MineCompanyDanger = Color(0xFFE54545)
private val MineCompanyEditBorder = Color(0xFFDDE1E8)
private val MineCompanyDisabledText = Color(0xFFB0B4BC)
private val MineCompanyDisabledBg = Color(0xFFF2F3F5)
private val MineCompanyDisabledBorder = Color(0xFFE5E7EB)

/**
 * 我的企业：列表弹窗。
 * 行操作：默认/编辑/邀请/删除/解绑。
 */
@Composable
fun MyCompanyDialog(
    companies: List<MyCompanyItem>,
    defaultCompanyId: Int,
    onAddCompany: () -> Unit,
    onOpenCompany: (MyCompanyItem) -> Unit,
    onEditCompany: (MyCompanyItem) -> Unit,
    onInviteCompany: (MyCompanyItem) -> Unit,
    onSetDefault: (MyCompanyItem) -> Unit,
    onDeleteCompany: (MyCompanyItem) -> Unit,
    onUnbindCompany: (MyCompanyItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // With an empty list nothing is composed at all, not even the dialog or its close bar, so the
    // caller must not rely on onDismiss firing to clear its own visibility flag.
    if (companies.isEmpty()) return

    // A non-null value means a confirmation is pending for that item; confirm records whether it
    // is a delete or an unbind, and Delete is only an initial value that each row callback
    // overwrites.
    var selected by remember { mutableStateOf<MyCompanyItem?>(null) }
    var confirm by remember { mutableStateOf(CompanyRowConfirm.Delete) }

    // sortedByDescending on a Boolean puts true first, and the sort is stable, so [A, B(default),
    // C] becomes [B, A, C]. A row flagged is_default and a row matching defaultCompanyId both rise
    // to the top, keeping their relative order.
    val ordered = remember(companies, defaultCompanyId) {
        companies.sortedByDescending { it.is_default || it.company_id == defaultCompanyId }
    }
    // Caps the whole dialog at 82% of the screen height, for example 800dp gives 656dp; the
    // .value.dp round trip leaves the number unchanged.
    val screenH = LocalConfiguration.current.screenHeightDp.dp
    val listMaxHeight = (screenH * 0.82f).value.dp
    // Only rows the user created count toward the limit, so five created companies disable adding
    // even if the user is also a member of others, while four created plus any number joined still
    // allows it.
    val ownedCount = ordered.count { it.is_creator }
    val canAdd = ownedCount < MaxCompanyCount

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = listMaxHeight),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // 顶部：标题 + 添加入口
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 9.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            "我的企业",
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            color = MineCompanyTextPrimary,
                        )
                        Text(
                            "共 ${ordered.size} 家",
                            fontSize = 12.sp,
                            color = MineCompanyTextHint,
                            modifier = Modifier.padding(start = 6.dp, bottom = 1.dp),
                        )
                    }
                    // Aligned BottomEnd inside the Box, so it sits on the same baseline as the
                    // centred title row without pushing the title off centre. When disabled it
                    // switches to grey colours plus a border, and clickable(enabled = false)
                    // ignores taps.
                    Text(
                        "添加企业",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = if (canAdd) MineCompanyGreen else MineCompanyDisabledText,
                        maxLines = 1,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 12.dp, bottom = 1.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (canAdd) Color(0x1A11B658) else MineCompanyDisabledBg)
                            .then(
                                if (canAdd) Modifier
                                else Modifier.border(1.dp, MineCompanyDisabledBorder, RoundedCornerShape(999.dp))
                            )
                            .clickable(enabled = canAdd, onClick = onAddCompany)
                            .padding(horizontal = 9.dp, vertical = 3.dp),
                    )
                }
                HorizontalDivider(color = Color(0xFFF0F0F0))

                // weight with fill = false lets the list shrink to its content when short, yet
                // when long it takes only the space left under the height cap, which keeps the
                // divider and the close bar visible below it.
                LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
                    // company_id is the lazy key, so ids must be unique within companies;
                    // LazyColumn throws on a duplicate key.
                    items(
                        items = ordered,
                        key = { it.company_id },
                    ) { item ->
                        MyCompanyRow(
                            item = item,
                            isDefault = item.is_default || item.company_id == defaultCompanyId,
                            onOpen = { onOpenCompany(item) },
                            onEdit = { onEditCompany(item) },
                            onInvite = { onInviteCompany(item) },
                            onSetDefault = { onSetDefault(item) },
                            onDelete = {
                                selected = item
                                confirm = CompanyRowConfirm.Delete
                            },
                            onUnbind = {
                                selected = item
                                confirm = CompanyRowConfirm.Unbind
                            },
                        )
                    }
                }

                HorizontalDivider(color = Color(0xFFF0F0F0))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onDismiss)
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "关闭",
                        fontSize = 16.sp,
                        color = MineCompanyTextHint,
                    )
                }
                // Placed inside the Dialog content, so it composes in the dialog's own window
                // rather than in the screen behind it.
                AppToastHost()
            }

        }
    }

    // Copying the delegated state into a local val allows the smart cast to non-null and fixes the
    // item the confirmation acts on.
    val target = selected
    // The confirmation is composed beside the Dialog rather than inside it, so it shows while the
    // list dialog stays open underneath.
    if (target != null) {
        val isDelete = confirm == CompanyRowConfirm.Delete
        val title = if (isDelete) "删除企业" else "解绑企业"
        // A blank name reads as "该企业" in the message, so the text never shows empty quotes.
        val name = target.company_name.ifBlank { "该企业" }
        val message = if (isDelete) {
            "确认删除「$name」？删除后不可恢复，企业下的成员绑定会一并删除。"
        } else {
            "确认解绑「$name」？解绑后你将不再是该企业成员。"
        }
        val actionText = if (isDelete) "删除" else "解绑"
        // onConfirm clears selected before calling out, so the confirmation closes even if the
        // callback changes or empties companies; target was captured earlier and stays valid.
        AppConfirmDialog(
            title = title,
            message = message,
            confirmText = actionText,
            onConfirm = {
                selected = null
                if (isDelete) onDeleteCompany(target) else onUnbindCompany(target)
            },
            onDismiss = { selected = null },
        )
    }
}

/**
 * Draws one company row: a clickable header with the cover, name and subtitles, then a
 * right-aligned, wrapping set of action pills chosen from the row's flags.
 */
@Composable
internal fun MyCompanyRow(
    item: MyCompanyItem,
    isDefault: Boolean,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onInvite: () -> Unit,
    onSetDefault: () -> Unit,
    onDelete: () -> Unit,
    onUnbind: () -> Unit,
) {
    val ctx = LocalContext.current
    // The cover URL is resolved once per distinct cover_url; the context is not a key, so a
    // changed context alone does not recompute it.
    val cover = remember(item.cover_url) {
        resolveCompanyCoverUrl(ctx, item.cover_url)
    }
    val name = item.company_name.ifBlank { "未命名企业" }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        // Only this upper row opens the company; the action pills sit in a separate FlowRow, so
        // tapping them never also triggers onOpen.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpen),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same square drawable serves as placeholder and error, so a missing or failed
            // cover looks the same as one still loading.
            AsyncImage(
                model = cover,
                contentDescription = null,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFFF0F0F0)),
                placeholder = painterResource(id = R.drawable.company_default_square),
                error = painterResource(id = R.drawable.company_default_square),
                contentScale = ContentScale.Crop,
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (isDefault) {
                        Text(
                            text = "默",
                            fontSize = 10.sp,
                            lineHeight = 16.sp,
                            color = MineCompanyGreen,
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(Color(0x1A11B658))
                                .padding(horizontal = 3.dp),
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                    }
                    Text(
                        text = name,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = MineCompanyTextPrimary,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                        style = CompanyRowNameTextStyle,
                    )
                }
                // The job title falls back to "成员" when blank, and a status suffix is appended
                // only for 0 or -1. For example, an empty title with status 0 gives "成员 · 审核中",
                // and any other status adds nothing.
                Text(
                    text = buildString {
                        append(item.job_title_name.ifBlank { "成员" })
                        if (item.status == 0) append(" · 审核中")
                        if (item.status == -1) append(" · 已禁用")
                    },
                    fontSize = 12.sp,
                    color = MineCompanyTextHint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = CompanyRowSubTextStyle,
                )
                // The region line is left out entirely when the formatted label is blank, so rows
                // without a province or city lose no vertical space.
                val region = formatCompanyRegionLabel(item.province, item.city)
                if (region.isNotBlank()) {
                    Text(
                        text = region,
                        fontSize = 12.sp,
                        color = Color(0xFFA5ADBB),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = CompanyRowSubTextStyle,
                    )
                }
            }
        }

        // Arrangement.End right-aligns each line of pills, and spacedBy in both directions keeps a
        // 6dp gap when they wrap onto a second line.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Exactly one destructive pill always appears: creators get delete and everyone else
            // gets unbind, which matches the delete or unbind confirmation text in
            // MyCompanyDialog.
            if (item.is_creator) {
                CompanyRowAction(
                    "删除",
                    onDelete,
                    textColor = Color.White,
                    backgroundColor = MineCompanyDanger,
                )
            } else {
                CompanyRowAction(
                    "解绑",
                    onUnbind,
                    textColor = Color.White,
                    backgroundColor = MineCompanyDanger,
                )
            }
            if (item.can_edit) {
                CompanyRowAction(
                    "编辑",
                    onEdit,
                    textColor = MineCompanyTextPrimary,
                    borderColor = MineCompanyEditBorder,
                )
            }
            // can_invite is compared with true, so a null value hides the invite pill just as
            // false does.
            if (item.can_invite == true) {
                CompanyRowAction(
                    "邀请",
                    onInvite,
                    textColor = MineCompanyTextPrimary,
                    borderColor = MineCompanyEditBorder,
                )
            }
            // The default company gets no "设为默认" pill, so onSetDefault is only reachable for rows
            // that are not already default.
            if (!isDefault) {
                CompanyRowAction(
                    "设为默认",
                    onSetDefault,
                    textColor = MineCompanyGreen,
                    backgroundColor = Color(0x1A11B658),
                )
            }
        }
    }
}

/**
 * Draws one pill button. If both colours are given, the background wins and the border is dropped.
 * Clipping comes first so the background and the ripple follow the rounded shape, and the padding
 * is applied after clickable, so the padded area is also tappable.
 */
@Composable
private fun CompanyRowAction(
    label: String,
    onClick: () -> Unit,
    textColor: Color,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
) {
    val shape = RoundedCornerShape(999.dp)
    Text(
        text = label,
        fontSize = 12.sp,
        color = textColor,
        textAlign = TextAlign.Center,
        maxLines = 1,
        modifier = Modifier
            .clip(shape)
            .then(
                when {
                    backgroundColor != null -> Modifier.background(backgroundColor)
                    borderColor != null -> Modifier.border(1.dp, borderColor, shape)
                    else -> Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 3.dp),
    )
}
