/*
 * Shows a full-screen dialog that acts as a bottom sheet for choosing one of the user's companies.
 * A dimmed scrim and a white card sit at the bottom: a title, a scrollable list of company rows,
 * and a cancel button. CompanyPickerSheet owns the dialog and the dismiss paths, and builds one
 * CompanyPickerRow per item. It passes down only whether the row is selected and per-item
 * callbacks. The sheet keeps no state of its own apart from the scrim's interaction source, so
 * selection and visibility live with the caller.
 */
package com.telrelia.app.ui.company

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import com.telrelia.app.R
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.media.resolveCompanyCoverUrl

/**
 * Text styles of a company row, shared by this sheet and the my-company dialog: fixed line
 * heights without font padding, so the name, subtitle and region lines stack tightly.
 */
internal val CompanyRowNameTextStyle = TextStyle(
    lineHeight = 20.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
internal val CompanyRowSubTextStyle = TextStyle(
    lineHeight = 16.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * 底部抽屉式切换企业选择器。
 *
 * 设计规范：
 * - 全宽底部抽屉，带轻遮罩，上方可点击区域用于关闭（也支持系统返回键）。
 * - 行样式：头像（cover_url / 默认占位）/ 名称（仅展示“企业名”）/ 副标题（身份 · 状态）/ 右侧勾选或"设为默认"按钮。
 * - "取消"按钮置底居中，带下边距避让 Gesture Bar。
 *
 * 使用：
 * ```
 * var showSheet by remember { mutableStateOf(false) }
 * if (showSheet) CompanyPickerSheet(
 *     companies = vm.companies,
 *     selectedCompanyId = vm.currentCompanyId,
 *     onPick = { vm.selectCompany(it) },
 *     onDismiss = { showSheet = false },
 *     onSetDefault = { vm.setDefaultCompany(it) },
 * )
 * ```
 */
@Composable
fun CompanyPickerSheet(
    companies: List<MyCompanyItem>,
    selectedCompanyId: Int,
    onPick: (MyCompanyItem) -> Unit,
    onDismiss: () -> Unit,
    title: String = "选择企业",
    onSetDefault: ((MyCompanyItem) -> Unit)? = null,
) {
    // With an empty list nothing is composed and onDismiss is never called, so a caller's
    // visibility flag stays as it was.
    if (companies.isEmpty()) return
    // usePlatformDefaultWidth = false lets the content span the full window width.
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the drawer
    // applies navigationBarsPadding itself. The system back press reaches onDismissRequest.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Remembered inside the dialog content so the scrim's clickable keeps one source across
        // recompositions; paired with indication = null it taps without a ripple.
        val interactionSource = remember { MutableInteractionSource() }
        // Scrim and drawer share this full-size Box. The drawer is declared later, so it draws on
        // top and takes taps within its own bounds; only taps elsewhere reach the scrim.
        Box(modifier = Modifier.fillMaxSize()) {
            // 遮罩层：点击关闭，无水波纹
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.45f))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onDismiss,
                    ),
            )
            // 抽屉主体
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The card holds the title, list and cancel button together, so all of them share
                // the rounded white background.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            text = title,
                            color = Color(0xFF111111),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 14.dp),
                        )
                        // Separates the title from the first row; each row then adds its own
                        // divider below.
                        HorizontalDivider(color = Color(0xFFEBEBEB))
                        // The list is capped at 420.dp and scrolls past that, so a long list never
                        // pushes the cancel button off screen.
                        LazyColumn(
                            modifier = Modifier
                                .heightIn(max = 420.dp),
                        ) {
                            // company_id is the item key, so ids must be unique; LazyColumn throws
                            // on duplicate keys. A row counts as selected only when its id equals
                            // selectedCompanyId, so at most one check mark shows per id.
                            items(companies, key = { it.company_id }) { item ->
                                CompanyPickerRow(
                                    item = item,
                                    selected = item.company_id == selectedCompanyId,
                                    onClick = { onPick(item) },
                                    onSetDefault = onSetDefault?.let { cb -> { cb(item) } },
                                )
                                // A divider follows every row, including the last, which separates
                                // the list from the cancel button.
                                HorizontalDivider(color = Color(0xFFF0F0F0))
                            }
                        }
                        // 取消按钮
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White)
                                .clickable(onClick = onDismiss)
                                .padding(vertical = 16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Cancel goes through the same onDismiss as the scrim and back press,
                            // so the caller cannot tell these three apart.
                            Text(
                                text = "取消",
                                color = Color(0xFF666666),
                                fontSize = 17.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out one company row: avatar, name with an optional default badge, role and status line,
 * optional region line, and a trailing marker. A tap anywhere calls onClick. The nested "set as
 * default" chip has its own clickable, which takes the tap inside its bounds instead of the row.
 */
@Composable
private fun CompanyPickerRow(
    item: MyCompanyItem,
    selected: Boolean,
    onClick: () -> Unit,
    onSetDefault: (() -> Unit)?,
) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 头像
        val ctx = LocalContext.current
        val coverUrl = item.cover_url
        // Keyed on the cover URL so the model is resolved again only when that field changes, not
        // on every recomposition.
        val avatarModel = remember(coverUrl) { resolveCompanyCoverUrl(ctx, item.cover_url) }
        // While loading and on failure the default company drawable shows. The light background
        // fills any transparent area under the 48.dp clipped square.
        AsyncImage(
            model = avatarModel,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.company_default),
            error = painterResource(R.drawable.company_default),
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF0F0F0)),
        )
        Spacer(Modifier.width(10.dp))

        // 中间信息
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(1.dp),
        ) {
            // 名称行 + 默认徽标
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A blank name falls back to a fixed label. weight(1f) makes the name take only
                // the space left after the badge, so a long name ellipsizes while the badge stays
                // visible.
                Text(
                    text = item.company_name.ifBlank { "未命名企业" },
                    color = Color(0xFF1D232F),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = CompanyRowNameTextStyle,
                )
                // The badge depends only on is_default, not on the current selection, so a row can
                // show both the badge and the check mark.
                if (item.is_default) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = "默认",
                        color = Color(0xFF11B658),
                        fontSize = 10.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(Color(0x1A11B658))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            // 副标题：身份 · 状态
            val sub = buildString {
                // A blank job title falls back to the member label. For example, job_title_name ""
                // with status 0 gives "成员 · 审核中".
                append(item.job_title_name.ifBlank { "成员" })
                // Only statuses 0 and -1 add a suffix; any other value leaves the subtitle as the
                // title alone.
                if (item.status == 0) append(" · 审核中")
                if (item.status == -1) append(" · 已禁用")
            }
            Text(
                text = sub,
                color = Color(0xFF8A93A3),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = CompanyRowSubTextStyle,
            )
            // 地区行
            val addr = remember(item.province, item.city) {
                // Remembered on province and city, so the label is rebuilt only when either
                // changes.
                formatCompanyRegionLabel(item.province, item.city)
            }
            // A blank label drops the region line entirely rather than leaving an empty line.
            if (addr.isNotBlank()) {
                Text(
                    text = addr,
                    color = Color(0xFFA5ADBB),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = CompanyRowSubTextStyle,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // 右侧按钮区
        when {
            // Branch order matters: the selected row always shows the check mark, even if it is
            // not default and onSetDefault is given.
            selected -> Text(
                text = "✓",
                color = Color(0xFF11B658),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            // The chip shows only for unselected, non-default rows, and only when the caller
            // supplied onSetDefault. Otherwise a 1.dp spacer keeps the trailing slot.
            onSetDefault != null && !item.is_default -> Text(
                text = "设为默认",
                color = Color(0xFF11B658),
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0x1A11B658))
                    .clickable(onClick = onSetDefault)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            )
            else -> Spacer(Modifier.width(1.dp))
        }
    }
}
