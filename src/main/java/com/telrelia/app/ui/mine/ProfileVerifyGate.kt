/*
 * Decides whether editing the profile or publishing a video may go ahead, needs confirmation
 * first, or is blocked. Both entry points call gateForAction, which fetches the verify_status
 * setting, decodes it and maps its two status codes to a VerifyGate.
 */
package com.telrelia.app.ui.mine

import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.ApiClient
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * 编辑个人资料 / 发布视频前的认证状态检查。
 *
 * 编辑个人资料时个人与企业状态都为 0 才需要二次确认；
 * 发布视频只要企业状态为 0 就需要二次确认。
 * 无法获取认证状态时返回 [VerifyGate.Blocked]。
 */
object ProfileVerifyGate {

    /**
     * Unknown keys are ignored, so extra fields in the setting do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    suspend fun gateForEdit(api: ApiClient = TelreliaApp.instance.apiClient): VerifyGate =
        gateForAction(edit = true, api)

    suspend fun gateForVideo(api: ApiClient = TelreliaApp.instance.apiClient): VerifyGate =
        gateForAction(edit = false, api)

    private suspend fun gateForAction(edit: Boolean, api: ApiClient): VerifyGate {
        val status = fetchVerifyStatus(api) ?: return VerifyGate.Blocked
        // A missing status becomes -1, which never equals 0 and so never asks for confirmation.
        val userStatus = status.user_status ?: -1
        val companyStatus = status.company_status ?: -1

        // For example, user 1 and company 0 gives Proceed for editing but NeedConfirm for video.
        val needConfirm = if (edit) {
            userStatus == 0 && companyStatus == 0
        } else {
            companyStatus == 0
        }
        return if (needConfirm) VerifyGate.NeedConfirm else VerifyGate.Proceed
    }

    /**
     * Any exception from the request, unwrap or decoding becomes null, which gateForAction reports
     * as Blocked.
     */
    private suspend fun fetchVerifyStatus(api: ApiClient): VerifyStatusSetting? = runCatching {
        val env = api.service.setting("verify_status")
        parseVerifyStatus(api.unwrap(env))
    }.getOrNull()

    private fun parseVerifyStatus(data: JsonElement): VerifyStatusSetting? {
        return when (data) {
            is JsonObject -> json.decodeFromJsonElement<VerifyStatusSetting>(data)
            is JsonPrimitive -> {
                // The setting may arrive as a JSON string holding the object; blank content yields
                // null.
                val raw = data.contentOrNull?.trim().orEmpty()
                if (raw.isBlank()) null
                else json.decodeFromString<VerifyStatusSetting>(raw)
            }
            else -> null
        }
    }
}
