/*
 * Holds the platform's refund-handling rules as constant text and renders them in three Compose
 * pieces: two tappable entry points and a modal bottom sheet that lists every section. The entry
 * composables only call their onClick, so the caller decides when to show OrderRefundRulesSheet.
 * The sheet reads RefundRulesTitle, RefundRulesIntro and RefundRuleSections directly, so editing
 * those values changes every screen at once. The sheet keeps no visibility state of its own, and
 * its drag or scrim dismissal, close icon and bottom button all go through onDismiss.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared by both entry composables and the sheet header, so the title reads the same everywhere it
 * appears.
 */
const val RefundRulesTitle = "平台处理规则"
/**
 * Shown only at the top of the sheet's scrolling area; the entry points carry their own shorter
 * subtitle instead.
 */
const val RefundRulesIntro = "退款申请、卖家处理、退货退款与平台介入的处理规则。"

/**
 * List order is display order. Section titles carry their own numerals, while items are numbered
 * by position when rendered. Inserting or reordering items renumbers them automatically, but
 * sections must be renamed by hand. Item strings should not start with a number, or it would
 * appear twice.
 */
val RefundRuleSections = listOf(
    RefundRuleSection(
        title = "一、申请退款",
        items = listOf(
            "买家可在订单已付款且尚未完成（待发货、待收货、待自提）时申请退款。",
            "付款满 15 天后不再受理新的退款申请；距付款满 15 天不足 24 小时的，也不再受理新的退款申请或平台介入申请。",
            "退款金额不得超过订单剩余托管金额，支持部分退款；部分退款后，剩余金额继续按原订单履约。",
            "同一订单同一时间只能有一笔进行中的退款。",
            "卖家处理前，买家可修改退款金额、原因和凭证；卖家处理后不能修改；退款关闭前，仍可按页面提示撤销退款或申请平台介入。",
        ),
    ),
    RefundRuleSection(
        title = "二、凭证要求",
        items = listOf(
            "申请退款须选择货物状态（已收到货 / 未收到货）并填写退款原因；补充描述最多 200 字，图片、视频凭证为选填，最多 4 个（视频最多 3 个）。",
            "卖家拒绝退款须填写拒绝理由并上传至少 1 张凭证图片。",
            "卖家拒绝确认收货须选择拒绝原因并上传凭证，拒绝原因为「未收到」时可不上传。",
            "平台介入期间，双方可提交说明和凭证：文字不超过 500 字，每次最多 9 张图片，每方每轮最多补充 10 次。",
            "凭证仅用于退款、售后与平台介入处理，不提供用户端删除；双方可在对应订单的退款页面查看相关凭证。",
            "伪造、变造或盗用他人凭证，或恶意重复提交的，平台可不予采信，并驳回或关闭退款。",
        ),
    ),
    RefundRuleSection(
        title = "三、审核与时限",
        items = listOf(
            "首笔退款：卖家应在买家申请后 24 小时内处理；同一订单再次申请退款的，卖家应在 3 天内处理；逾期未处理的，系统按买家申请金额自动同意退款。",
            "卖家拒绝退款后，如双方未继续处理，本次退款将自动关闭、订单恢复履约；如仍需退款，可在可申请期内重新提交退款申请，或在退款关闭前按页面提示申请平台介入。",
            "平台同意退款且无需退货的，可立即退款；约定处理期限的，期限届满后系统按平台同意自动退款。",
            "平台同意退款且需买家退货的，平台会给出处理期限；期限届满，卖家未确认收货且未提出有效异议的，系统按平台同意自动退款。",
            "付款满 15 天时，平台按届时退款状态、双方举证和已有裁决自动处理；已进入客服处理但未裁决的，退款关闭，订单按原状态继续履约。",
            "退款关闭后，如仍在可申请期内，可就同一订单重新提交退款申请。",
        ),
    ),
    RefundRuleSection(
        title = "四、退货与签收",
        items = listOf(
            "平台同意退货退款的，买家应按平台提示或双方约定退回商品，并保留退货物流和签收凭证。",
            "卖家收到退货后应及时确认，确认后平台向买家退款。",
            "卖家拒绝确认收货的，须说明理由并提交凭证；买家可补充凭证、再次申请平台介入，或按页面提示处理。",
            "卖家拒绝确认收货后，买家逾期未处理且未再次申请平台介入的，退款自动关闭，订单恢复履约。",
        ),
    ),
    RefundRuleSection(
        title = "五、平台介入",
        items = listOf(
            "卖家拒绝退款或卖家拒绝确认收货后，在退款关闭前，买卖双方均可按页面提示申请平台介入。",
            "申请介入后进入「等待客服介入」：双方均提交凭证后立即开始处理；一方未提交的，最迟 3 天后自动进入客服处理。",
            "客服介入后通常在 3～5 天内处理完成；案情复杂、需要补充材料或核实的，处理时间可能延长，平台会通过退款进度或站内消息告知。",
            "客服依据订单信息、双方陈述、聊天记录、图片或视频凭证、物流信息等材料独立判断，不偏向任何一方。",
            "平台介入通过退款详情页的「我要维权」发起，并在该页补充凭证、查看进度；如遇页面异常，可通过退款详情页底部「投诉」反馈。",
        ),
    ),
    RefundRuleSection(
        title = "六、退款到账",
        items = listOf(
            "退款按原支付渠道退回买家原账户，具体到账时间以微信支付、支付宝等渠道处理为准。",
            "退款是否成功以退款进度显示的结果为准；退款失败或渠道异常的，平台会协助核实处理。",
            "全额退款后订单关闭；部分退款后，订单剩余金额继续按原订单履约，已退款部分不再重复结算。",
        ),
    ),
    RefundRuleSection(
        title = "七、其他",
        items = listOf(
            "本规则与《知回收用户协议》《知回收隐私政策》共同适用；本规则未尽事宜，按上述协议及法律法规处理。",
            "页面倒计时、站内通知与本规则不一致时，以页面显示和系统实际处理为准。",
            "平台可根据业务发展与法律法规变化修订本规则，并通过产品内公示。",
        ),
    ),
)

/**
 * Card-style entry with its own rounded white background and inner padding. clip comes before
 * clickable, so the ripple stays inside the rounded shape. Tapping anywhere only calls onClick.
 */
@Composable
fun OrderRefundRulesEntryCard(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width left after the 20dp arrow, so a long
        // subtitle wraps instead of pushing the arrow off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = RefundRulesTitle, fontSize = 15.sp, color = Color(0xFF333333))
            Spacer(Modifier.height(4.dp))
            Text(
                text = "退款申请、处理时限、平台介入与到账说明",
                fontSize = 12.sp,
                color = Color(0xFF999999),
            )
        }
        // The arrow is decorative, so it has no content description; the row's text is what
        // accessibility services read.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCCCCCC),
        )
    }
}

/**
 * Flat variant with no background, clip or horizontal padding, so it relies on its container for
 * those. Its title size, colour and spacing differ from the card, but the subtitle string is a
 * separate copy, so edits must be made in both places.
 */
@Composable
fun OrderRefundRulesEntryRow(onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = RefundRulesTitle, fontSize = 14.sp, color = Color(0xFF1D232F))
            Spacer(Modifier.height(2.dp))
            Text(
                text = "退款申请、处理时限、平台介入与到账说明",
                fontSize = 12.sp,
                color = Color(0xFF999999),
            )
        }
        Icon(
            imageVector = Icons.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFFCCCCCC),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OrderRefundRulesSheet(onDismiss: () -> Unit, onViewFullRules: (() -> Unit)? = null) {
    // skipPartiallyExpanded = true opens the sheet straight to its expanded height with no
    // half-open stop, so the list and the bottom button show at once.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // onDismissRequest is raised by a scrim tap, back press or downward swipe. Closing the sheet
    // means the caller stops composing this function in response.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // A Box lets the title centre on the full width while the close button is aligned to
            // the end, so the title stays centred whatever the button's size.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                Text(
                    text = RefundRulesTitle,
                    color = Color(0xFF1D232F),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.align(Alignment.Center),
                )
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Icon(Icons.Filled.Close, contentDescription = "关闭", tint = Color(0xFF1D232F))
                }
            }
            HorizontalDivider(color = Color(0xFFEEEEEE))
            // heightIn(max = 420.dp) caps the rule list. Anything taller scrolls inside this
            // column while the header and bottom button stay fixed. verticalScroll comes before
            // padding, so the padding scrolls with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                Text(
                    text = RefundRulesIntro,
                    color = Color(0xFF999999),
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // The 10dp spacer comes before every section title, including the first, which is
                // what separates section one from the intro text.
                RefundRuleSections.forEach { section ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = section.title,
                        color = Color(0xFF1D232F),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(4.dp))
                    // index starts at zero, so the label shows index + 1; for example, the third
                    // item in a section is labelled "3.".
                    section.items.forEachIndexed { index, item ->
                        Row(modifier = Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                            // The fixed 20dp label width lines up every item's text at the same
                            // start, whether the label is "1." or "10.". Both texts share a 20sp
                            // line height and Top alignment, so the number sits level with the
                            // first line of a wrapped item.
                            Text(
                                text = "${index + 1}.",
                                modifier = Modifier.width(20.dp),
                                color = Color(0xFF5B6472),
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                            )
                            Text(
                                text = item,
                                color = Color(0xFF5B6472),
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                            )
                        }
                    }
                }
                // The link is shown only when the caller supplies a callback. It sits inside the
                // scrolling area, so it is seen only at the end of the list. Tapping it does not
                // call onDismiss, so the caller decides whether the sheet also closes.
                if (onViewFullRules != null) {
                    Spacer(Modifier.height(12.dp))
                    HorizontalDivider(color = Color(0xFFEEEEEE))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onViewFullRules)
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "查看完整《平台处理规则》",
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF3B7CFF),
                            fontSize = 13.sp,
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowRight,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Color(0xFF3B7CFF),
                        )
                    }
                }
            }
            // The bottom button lies outside the scrolling column, so it stays visible at any
            // scroll position.
            HorizontalDivider(color = Color(0xFFEEEEEE))
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Uses the same onDismiss as the close icon and the swipe gesture, so every way
                // out of the sheet behaves the same. A 999dp corner radius is more than half the
                // 44dp height, which gives fully rounded pill ends.
                androidx.compose.material3.Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = OrderGreen),
                ) {
                    Text("我知道了", color = Color.White)
                }
            }
        }
    }
}
