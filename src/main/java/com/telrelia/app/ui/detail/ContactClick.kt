/*
 * Handles a contact tap on the detail screen. It asks the view model for a phone number, logs a
 * contact_click event tagged with the outcome, and then either publishes a dial target or shows a
 * toast. The caller supplies the current UI state, used for the contact name, and a mutable slot
 * that receives the dial target.
 */
package com.telrelia.app.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.ui.components.AppToast

internal suspend fun contactClick(
    vm: DetailViewModel,
    infoId: Int,
    state: State<DetailUiState>,
    dialContact: MutableState<DialContactTarget?>
) {
    when (val outcome = vm.requestCallPhone()) {
        is CallPhoneOutcome.Ready -> {
            val uiState = state.value
            val userSummary = uiState.detail?.user
            // The name falls back from trimmed realname to trimmed username to a fixed
            // placeholder, and blank values are skipped, so a realname of "  " yields the
            // username.
            val contactName = userSummary?.realname?.trim()?.takeIf { it.isNotBlank() }
                ?: userSummary?.username?.trim()?.takeIf { it.isNotBlank() }
                ?: "未填写"
            // Only the ready case logs user_id, sending 0 when the detail or its user is absent.
            BehaviorTracker.track(
                event = "contact_click",
                props = mapOf(
                    "source" to "detail",
                    "info_id" to infoId,
                    "user_id" to (userSummary?.user_id ?: 0),
                    "result" to "ready"
                )
            )
            // A non-null value is the signal to dial, and nothing here resets it.
            dialContact.value = DialContactTarget(contactName = contactName, phone = outcome.phone)
        }
        CallPhoneOutcome.NoPhone -> {
            BehaviorTracker.track(
                event = "contact_click",
                props = mapOf(
                    "source" to "detail",
                    "info_id" to infoId,
                    "result" to "no_phone"
                )
            )
            AppToast.show("暂无手机号")
        }
        CallPhoneOutcome.Failed -> {
            BehaviorTracker.track(
                event = "contact_click",
                props = mapOf(
                    "source" to "detail",
                    "info_id" to infoId,
                    "result" to "failed"
                )
            )
            AppToast.show("获取手机号失败")
        }
        CallPhoneOutcome.InvalidUser -> {
            BehaviorTracker.track(
                event = "contact_click",
                props = mapOf(
                    "source" to "detail",
                    "info_id" to infoId,
                    "result" to "invalid_user"
                )
            )
            AppToast.show("用户ID无效")
        }
    }
}
