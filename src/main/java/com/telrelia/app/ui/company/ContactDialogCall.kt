/*
 * Handles a call to the company page's main contact. One suspend call to requestCallPhone returns
 * an outcome. Each outcome is logged as a contact_click event with source=company, the companyId
 * and a result string. Only Ready writes the phone into the caller-owned dialPhone state. The
 * other outcomes show a toast and leave dialPhone unchanged.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.MutableState
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.detail.CallPhoneOutcome

/**
 * 公司信息页「拨打主联系人」：调用 [CompanyViewModel.requestCallPhone]，
 * 拿到 [CallPhoneOutcome.Ready] 时写入 [dialPhone]，
 * [CallPhoneOutcome.NoPhone] / [CallPhoneOutcome.Failed] / [CallPhoneOutcome.InvalidUser] 仅给 toast；
 * 每种结果都记录 `contact_click` 埋点。
 *
 * 签名中其它参数：
 * - [model]：用于调用 [CompanyViewModel.requestCallPhone]。
 * - [companyId]：埋点 `contact_click` 的 `company_id` 字段。
 * - [dialPhone]：拨号号码 state，成功时填入手机号。
 */
internal suspend fun requestContactDialogPhone(
    model: CompanyViewModel,
    companyId: Int,
    dialPhone: MutableState<String?>,
) {
    // Ready is matched by type because it carries the phone, while the other outcomes are matched
    // by equality. The result strings sent are ready, no_phone, failed and invalid_user.
    when (val r = model.requestCallPhone()) {
        is CallPhoneOutcome.Ready -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "ready",
                ),
            )
            // Setting dialPhone passes the number to whoever observes this state. The other
            // branches never touch it, so any earlier value stays.
            dialPhone.value = r.phone
        }
        CallPhoneOutcome.NoPhone -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "no_phone",
                ),
            )
            AppToast.show("暂无联系人手机号")
        }
        CallPhoneOutcome.Failed -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "failed",
                ),
            )
            AppToast.show("获取手机号失败")
        }
        CallPhoneOutcome.InvalidUser -> {
            BehaviorTracker.track(
                "contact_click",
                mapOf(
                    "source" to "company",
                    "company_id" to companyId,
                    "result" to "invalid_user",
                ),
            )
            AppToast.show("暂无联系人")
        }
    }
}
