/*
 * Turns the model's phone request outcome into UI: a ready number goes into dialPhone for the
 * caller to act on, and every other outcome shows a toast.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.MutableState
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.detail.CallPhoneOutcome

/**
 * Suspends while the model fetches; dialPhone changes only on Ready, so a failed request leaves
 * any earlier number in place.
 */
internal suspend fun requestCallPhone(model: UserViewModel, dialPhone: MutableState<String?>) {
    when (val outcome = model.requestCallPhone()) {
        is CallPhoneOutcome.Ready -> dialPhone.value = outcome.phone
        CallPhoneOutcome.NoPhone -> AppToast.show("暂无联系人手机号")
        CallPhoneOutcome.Failed -> AppToast.show("获取手机号失败")
        CallPhoneOutcome.InvalidUser -> AppToast.show("暂无联系人")
    }
}
