/*
 * Holds the Compose-observable state for inviting a searched user into a company under a chosen
 * job title. Company and job-title lists each load once through the repository, guarded by paired
 * loaded and loading flags. A search fills `results`, the user picks one entry, and `send`
 * combines company, user and job title into one invite request. Failures reset the affected list
 * or flag and mostly show a toast, while cancellation is rethrown so coroutine cancellation still
 * propagates.
 */
package com.telrelia.app.ui.company

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.ui.components.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * `initialCompanyId` seeds the selection and is also kept in `companyOptions` by `loadCompanies`
 * when the server list omits it.
 */
class CompanyInviteViewModel(
    private val initialCompanyId: Int,
    private val initialCompanyName: String,
) : ViewModel() {
    private val repo = CompanyInviteRepository()

    var selectedCompanyId by mutableStateOf(initialCompanyId)
        private set

    var companyOptions by mutableStateOf<List<MyCompanyItem>>(emptyList())
        private set

    var companiesLoading by mutableStateOf(false)
        private set

    var jobTitle by mutableStateOf<Int?>(null)
        private set

    var jobTitleOptions by mutableStateOf<List<ProfileOption>>(emptyList())
        private set

    var jobTitlesLoading by mutableStateOf(false)
        private set

    var keyword by mutableStateOf("")

    var results by mutableStateOf<List<UserSearchResultItem>>(emptyList())
        private set

    var searching by mutableStateOf(false)
        private set

    var hasSearched by mutableStateOf(false)
        private set

    var selectedUser by mutableStateOf<UserSearchResultItem?>(null)
        private set

    var submitting by mutableStateOf(false)
        private set

    private var jobTitlesLoaded = false
    private var companiesLoaded = false

    /**
     * Falls back to the trimmed initial name when no option matches or the matching name is blank;
     * for example, an option with name "  " yields `initialCompanyName`.
     */
    val selectedCompanyName: String
        get() = companyOptions
            .firstOrNull { it.company_id == selectedCompanyId }
            ?.company_name
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: initialCompanyName.trim()

    val selectedJobTitleName: String
        get() {
            val id = jobTitle ?: return ""
            return jobTitleOptions.firstOrNull { it.id == id }?.name.orEmpty()
        }

    /**
     * Mirrors the early-return checks in `send`, so the UI can disable sending under the same
     * conditions.
     */
    val canSend: Boolean
        get() = !submitting && selectedCompanyId > 0 && jobTitle != null && selectedUser != null

    fun loadCompanies() {
        // A call made while a load is running, or after one has succeeded, does nothing; after a
        // failure `companiesLoaded` stays false, so a later call retries.
        if (companiesLoaded || companiesLoading) return
        companiesLoading = true
        viewModelScope.launch {
            try {
                val allCompanies = repo.myCompanies()
                val inviteable = allCompanies.filter {
                    // Only an explicit `false` excludes a company; a null `can_invite` counts as
                    // inviteable.
                    it.company_id > 0 && it.can_invite != false
                }
                // Keep the company passed in at the front if the server list lacks it
                val fromNavigation = if (
                    initialCompanyId > 0 &&
                    allCompanies.none { it.company_id == initialCompanyId }
                ) {
                    listOf(
                        MyCompanyItem(
                            company_id = initialCompanyId,
                            company_name = initialCompanyName,
                            can_invite = true,
                        ),
                    )
                } else {
                    emptyList()
                }
                // Example: with initial id 7 and a server list of ids 3 and 5, the options become
                // 7, 3, 5; if the server already lists 7, nothing is prepended, so no duplicate
                // appears.
                companyOptions = fromNavigation + inviteable
                companiesLoaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Unlike the job-title and search failures, this failure shows no toast.
                companyOptions = emptyList()
            } finally {
                companiesLoading = false
            }
        }
    }

    fun selectCompany(id: Int) {
        // Non-positive ids are ignored, because `canSend` and `send` would reject them anyway.
        if (id <= 0) return
        selectedCompanyId = id
    }

    fun loadJobTitles() {
        // Uses the same load-once guard as `loadCompanies`; a failed load can be retried.
        if (jobTitlesLoaded || jobTitlesLoading) return
        jobTitlesLoading = true
        viewModelScope.launch {
            try {
                jobTitleOptions = repo.loadTypeJobTitle().job_title
                jobTitlesLoaded = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                jobTitleOptions = emptyList()
                AppToast.show(repo.friendlyError(e, "职位加载失败"))
            } finally {
                jobTitlesLoading = false
            }
        }
    }

    fun selectJobTitle(id: Int) {
        jobTitle = id
    }

    fun selectUser(user: UserSearchResultItem?) {
        selectedUser = user
    }

    /**
     * Runs in the caller's coroutine; blank input clears all search state instead of querying.
     */
    suspend fun searchUsers(text: String) {
        val normalized = text.trim()
        if (normalized.isEmpty()) {
            resetSearch()
            return
        }
        // Stores the trimmed form, so the text field shows the normalized keyword.
        keyword = normalized
        hasSearched = true
        searching = true
        try {
            results = repo.searchUsers(normalized)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            results = emptyList()
            AppToast.show(repo.friendlyError(e, "搜索失败"))
        } finally {
            searching = false
        }
    }

    /**
     * Clears the picked user and `hasSearched` but keeps `results`, so an older list stays visible
     * until the next search.
     */
    fun updateKeyword(text: String) {
        keyword = text
        selectedUser = null
        hasSearched = false
    }

    fun resetSearch() {
        keyword = ""
        results = emptyList()
        selectedUser = null
        searching = false
        hasSearched = false
    }

    fun submitSearch() {
        val text = keyword.trim()
        // The `searching` check blocks overlapping searches started here; direct calls to
        // `searchUsers` bypass it.
        if (text.isEmpty() || searching) return
        viewModelScope.launch {
            searchUsers(text)
        }
    }

    fun send(onSuccess: () -> Unit) {
        val user = selectedUser ?: return
        val job = jobTitle ?: return
        val company = selectedCompanyId
        if (company <= 0 || submitting) return
        submitting = true
        viewModelScope.launch {
            try {
                repo.createInvite(company, user.user_id, job)
                AppToast.show("邀请已发送")
                // `onSuccess` runs only when `createInvite` returns without throwing; on failure
                // the caller gets just the toast, and `submitting` is cleared either way.
                onSuccess()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppToast.show(repo.friendlyError(e, "邀请发送失败"))
            } finally {
                submitting = false
            }
        }
    }
}
