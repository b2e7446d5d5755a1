/*
 * Loads one company invite into Compose state and lets the current user accept or decline it. load
 * resolves the user id, then fetches the card, with loading true across both. respond posts the
 * choice, swaps in the returned card and shows a toast.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.CompanyInviteCardData
import com.telrelia.app.data.repository.ChatRepository
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.launch

class CompanyInviteDetailViewModel(private val inviteId: Long) : ViewModel() {
    private val repo = CompanyInviteRepository()

    var card by mutableStateOf<CompanyInviteCardData?>(null)
        private set
    var myUserId by mutableStateOf(0)
        private set
    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var submitting by mutableStateOf(false)
        private set

    /**
     * True only when status is 0, a user id was found and it equals invitee_user_id; myUserId 0
     * always gives false.
     */
    val canRespond: Boolean
        get() = card?.status == 0 && myUserId > 0 && card?.invitee_user_id == myUserId

    fun load() {
        viewModelScope.launch {
            loading = true
            error = null
            // 获取当前用户失败时视为未登录
            try {
                myUserId = ChatRepository().currentUserId()
            } catch (e: Exception) {
                myUserId = 0
            }
            // Runs even if the user lookup failed; a failed fetch keeps the old card and sets
            // error.
            try {
                card = repo.inviteDetail(inviteId)
            } catch (e: Exception) {
                error = repo.friendlyError(e, "邀请详情加载失败")
            } finally {
                loading = false
            }
        }
    }

    fun respond(accept: Boolean) {
        // Checked and set before launching, so a double tap sends one request.
        if (submitting) return
        submitting = true
        viewModelScope.launch {
            try {
                val updated = repo.respondInvite(inviteId, accept)
                card = updated
                AppToast.show(if (accept) "已加入企业" else "已拒绝邀请")
            } catch (e: Exception) {
                AppToast.show(repo.friendlyError(e, if (accept) "加入失败" else "操作失败"))
            } finally {
                // Reset in finally, so a failed call still allows another try.
                submitting = false
            }
        }
    }
}
