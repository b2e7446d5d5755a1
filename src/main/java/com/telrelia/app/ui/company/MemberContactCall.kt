/*
 * Calls a chosen team member. The member's userId goes to requestCallPhoneFor, Ready fills
 * dialPhone, and every other outcome only shows a toast.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.MutableState
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.detail.CallPhoneOutcome

/**
 * 团队成员分组「联系」按钮：按该成员 userId 拉取手机号并拨号。
 *
 * 与 [requestContactDialogPhone] 不同：这里点哪个成员就拉哪个的手机号；
 * 仅 Ready / NoPhone 记录带 `via=member` 的 `contact_click` 埋点。
 *
 * @param model [CompanyViewModel]，用于调用按成员拉手机号的接口。
 * @param memberUserId 该成员卡片对应的 userId。
 * @param companyId 埋点 `contact_click` 的 `company_id` 字段。
 * @param dialPhone 拨号号码 state，成功时填入手机号。
 */
internal suspend fun requestMemberContactPhone(
    model: CompanyViewModel,
    memberUserId: Int,
    companyId: Int,
    dialPhone: MutableState<String?>,
) {
    // Only Ready and NoPhone emit contact_click. They send the same keys as the main-contact call
    // plus via=member, so the two sources can be told apart.
    when (val r = model.requestCallPhoneFor(memberUserId)) {
        is CallPhoneOutcome.Ready -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "ready",
                    "via" to "member",
                ),
            )
            dialPhone.value = r.phone
        }
        CallPhoneOutcome.NoPhone -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "no_phone",
                    "via" to "member",
                ),
            )
            AppToast.show("暂无联系人手机号")
        }
        // Failed and InvalidUser show the same toasts as the main-contact call but record no
        // tracking event, and dialPhone keeps its earlier value.
        CallPhoneOutcome.Failed -> AppToast.show("获取手机号失败")
        CallPhoneOutcome.InvalidUser -> AppToast.show("暂无联系人")
    }
}
