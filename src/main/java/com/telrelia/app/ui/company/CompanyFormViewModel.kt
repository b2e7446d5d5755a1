/*
 * Backs a company create or edit form with one CompanyFormUiState flow that the UI observes and
 * changes only through this class's methods. On start it loads job titles and company types, plus
 * the existing company when an edit id is given, and fills the form from them. Location, category,
 * description and daily-amount edits rewrite state fields. Media methods show local placeholders,
 * upload them, then swap in remote URLs and set mediaDirty. The two save methods validate a state
 * snapshot, refuse while any upload runs, and send one payload built from the state; editing also
 * resolves a city code and refreshes the If-Match value.
 */
package com.telrelia.app.ui.company

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.ProfileCompanyPayload
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.data.repository.CompanyRepository
import com.telrelia.app.data.repository.PublishRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.VideoSystemThumb
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.location.LocationPickerResultKeys
import com.telrelia.app.ui.location.PickedLocation
import com.telrelia.app.ui.location.enrichPickedLocation
import com.telrelia.app.ui.location.parseRegionFromAddress
import com.telrelia.app.ui.location.resolveCityCodeByName
import com.telrelia.app.ui.mine.ProfileVerifyGate
import com.telrelia.app.ui.mine.VerifyGate
import com.telrelia.app.ui.mine.isValidProfileName
import com.telrelia.app.ui.mine.sanitizeProfileName
import com.telrelia.app.ui.publish.PublishImageItem
import com.telrelia.app.ui.publish.PublishVideoItem
import com.telrelia.app.util.PositiveNumeric
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * addCompany and editCompanyId are tested separately: addCompany switches to the create defaults
 * and skips the verify check and city-code lookup, while editCompanyId above 0 loads and sends
 * back an existing company.
 */
class CompanyFormViewModel(
    private val companyRepo: CompanyRepository = CompanyRepository(),
    private val addCompanyRepo: CompanyInviteRepository = CompanyInviteRepository(),
    private val publishRepo: PublishRepository = PublishRepository(),
    private val addCompany: Boolean = false,
    private val editCompanyId: Int = 0,
) : ViewModel() {
    /**
     * All writes go through update with copy, so coroutines that finish in any order each change
     * only their own fields of the latest state.
     */
    private val _state = MutableStateFlow(CompanyFormUiState())
    val state: StateFlow<CompanyFormUiState> = _state.asStateFlow()

    companion object {
        /** 地图选点页回传给表单页的结果键（与 [LocationPickerResultKeys] 相同，表单按其 READY 标记读取）。 */
        const val KEY_PICKED_LAT = LocationPickerResultKeys.LAT
        const val KEY_PICKED_LNG = LocationPickerResultKeys.LNG
        const val KEY_PICKED_ADDRESS = LocationPickerResultKeys.ADDRESS
    }

    /** 地址变更后置为 true，保存前才走接口解析 city_code */
    private var cityCodeDirty = false
    /**
     * Raised once per city-code lookup; a lookup writes its result only if no newer lookup started
     * while it was waiting.
     */
    private var cityCodeSeq = 0

    init {
        // The edit payload is fetched first, and its failure fails the whole load, the same as a
        // failed job-title load.
        viewModelScope.launch {
            val editResult = if (editCompanyId > 0) {
                runCatching { addCompanyRepo.myCompanyForEdit(editCompanyId) }
            } else {
                null
            }
            val editPayload = editResult?.getOrNull()
            runCatching {
                editResult?.getOrThrow()
                val data = companyRepo.loadTypeJobTitle()
                data.job_title to data.company_type
            }.onSuccess { (jobTitles, companyTypes) ->
                val existing = editPayload?.takeIf { editCompanyId > 0 }?.company
                // Create mode prefers job title id 1, then the first listed id, then 1; for ids
                // [3, 5] this gives 3. Otherwise the loaded job_title is used, or 1 when missing.
                val job = if (addCompany) {
                    (jobTitles.firstOrNull { it.id == 1 }?.id ?: jobTitles.firstOrNull()?.id ?: 1)
                } else {
                    editPayload?.job_title ?: 1
                }
                // Same fallback as the job title, used whenever there is no existing company.
                val ct = if (existing == null) {
                    companyTypes.firstOrNull { it.id == 1 }?.id ?: companyTypes.firstOrNull()?.id ?: 1
                } else {
                    existing.company_type
                }
                val purchaseIds =
                    if (editCompanyId > 0) parseIdList(existing?.purchase) else emptyList()
                val supplyIds = if (editCompanyId > 0) parseIdList(existing?.supply) else emptyList()
                // Purchase and supply names are merged with +, so for an id found in both lists
                // the supply name wins.
                val categoryNames = if (editCompanyId > 0) {
                    buildCategoryNames(purchaseIds, existing?.purchase_names) +
                        buildCategoryNames(supplyIds, existing?.supply_names)
                } else {
                    emptyMap()
                }
                // Replaces the state instead of copying it, so any field not listed here returns
                // to its CompanyFormUiState default.
                _state.value = CompanyFormUiState(
                    loading = false,
                    jobTitle = job,
                    jobTitleLabel = jobTitles.firstOrNull { jt -> jt.id == job }?.name ?: "",
                    companyName = existing?.company_name ?: "",
                    companyType = ct,
                    companyTypeLabel = existing?.company_type_name?.trim()?.ifBlank {
                        companyTypes.firstOrNull { c -> c.id == ct }?.name ?: ""
                    } ?: companyTypes.firstOrNull { c -> c.id == ct }?.name ?: "",
                    province = existing?.province ?: "",
                    city = existing?.city ?: "",
                    cityCode = existing?.city_code?.takeIf { code -> code > 0L },
                    district = existing?.district ?: "",
                    address = existing?.address ?: "",
                    latitude = existing?.latitude,
                    longitude = existing?.longitude,
                    profileIfMatch = existing?.updated_at ?: "",
                    jobTitleOptions = jobTitles,
                    companyTypeOptions = companyTypes,
                    coverUrl = if (editCompanyId > 0) existing?.cover_url.orEmpty() else "",
                    images = if (editCompanyId > 0) {
                        // Existing images become remote-only items with no local preview.
                        existing?.image_urls?.map {
                            PublishImageItem(remoteUrl = it)
                        } ?: emptyList()
                    } else {
                        emptyList()
                    },
                    videos = if (editCompanyId > 0 && !existing?.video_url.isNullOrBlank()) {
                        listOf(
                            PublishVideoItem(
                                remoteUrl = existing?.video_url ?: "",
                                coverRemoteUrl = existing?.video_cover_url ?: "",
                            ),
                        )
                    } else {
                        emptyList()
                    },
                    desc = if (editCompanyId > 0) existing?.desc.orEmpty() else "",
                    dailyAmount = if (editCompanyId > 0) existing?.daily_recycle_amount.orEmpty() else "",
                    purchaseIds = purchaseIds,
                    supplyIds = supplyIds,
                    categoryNames = categoryNames,
                )
                // Runs only after a successful load, so a failed load never shows a verify prompt.
                checkVerifyWarning()
            }.onFailure {
                // On failure only loading is cleared; lists stay empty and the other fields keep
                // their defaults.
                _state.update { state -> state.copy(loading = false) }
            }
        }
    }

    /**
     * Splits a comma list and keeps positive integers; for example "3, 7,x,-1,,9" gives [3, 7, 9],
     * and null or blank gives an empty list.
     */
    private fun parseIdList(raw: String?): List<Int> =
        raw?.trim().orEmpty()
            .takeIf { it.isNotBlank() }
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull()?.takeIf { id -> id > 0 } }
            ?: emptyList()

    /**
     * Pairs ids with names by position and leaves out ids whose name is missing or blank; ids [4,
     * 6] with names ["a", " "] give {4=a}.
     */
    private fun buildCategoryNames(ids: List<Int>, names: List<String>?): Map<Int, String> {
        if (ids.isEmpty() || names.isNullOrEmpty()) return emptyMap()
        return ids.mapIndexedNotNull { index, id ->
            names.getOrNull(index)?.trim()?.takeIf { it.isNotBlank() }?.let { id to it }
        }.toMap()
    }

    /**
     * Skipped when addCompany is true; otherwise it maps the gate result to one of two flags, and
     * Proceed leaves both unchanged.
     */
    private fun checkVerifyWarning() {
        if (addCompany) return
        viewModelScope.launch {
            when (ProfileVerifyGate.gateForVideo()) {
                VerifyGate.NeedConfirm -> _state.update { it.copy(showVerifyConfirm = true) }
                VerifyGate.Blocked -> _state.update { it.copy(verifyStatusFailed = true) }
                VerifyGate.Proceed -> Unit
            }
        }
    }

    /**
     * Cleared by the UI once the confirm prompt has been handled.
     */
    fun dismissVerifyConfirm() {
        _state.update { it.copy(showVerifyConfirm = false) }
    }

    /**
     * Clears the blocked flag after the UI has shown it, so it is not shown again.
     */
    fun consumeVerifyStatusFailed() {
        _state.update { it.copy(verifyStatusFailed = false) }
    }

    fun updateCompanyName(raw: String) {
        // Caps the name at 30 characters as typed; validate still checks the length and
        // characters.
        val next = sanitizeProfileName(raw, 30)
        _state.update { it.copy(companyName = next) }
    }

    fun pickJobTitle(id: Int, label: String) {
        // A blank label later counts as no choice: the payload then sends a null job title.
        _state.update { it.copy(jobTitle = id, jobTitleLabel = label) }
    }

    fun pickCompanyType(id: Int, label: String) {
        // validate rejects a blank label, and the payload sends a null company type for it.
        _state.update { it.copy(companyType = id, companyTypeLabel = label) }
    }

    fun applyLocation(picked: PickedLocation) {
        // Blank parts of the picked place keep their old values, while coordinates are always
        // replaced.
        val enriched = enrichPickedLocation(picked)
        // Marks the code stale and clears it, so an edit save looks it up again from the new
        // region names.
        cityCodeDirty = true
        _state.update {
            it.copy(
                address = enriched.address.ifBlank { it.address },
                latitude = enriched.latitude,
                longitude = enriched.longitude,
                province = enriched.province.ifBlank { it.province },
                city = enriched.city.ifBlank { it.city },
                cityCode = null,
                district = enriched.district.ifBlank { it.district },
            )
        }
    }

    /** 手动粘贴/修改详细地址，立即预解析省市区并清空坐标；city_code 保存时再查 */
    fun applyManualAddress(raw: String) {
        val addr = raw.trim()
        // Region parts are parsed from the typed text; coordinates are dropped because they no
        // longer match the typed address.
        val parsed = parseRegionFromAddress(addr)
        cityCodeDirty = true
        _state.update {
            it.copy(
                address = addr,
                province = parsed.province.ifBlank { it.province },
                city = parsed.city.ifBlank { it.city },
                cityCode = null,
                district = parsed.district.ifBlank { it.district },
                latitude = null,
                longitude = null,
            )
        }
    }

    /**
     * Returns the first failing message in this order: length, characters, blank name, company
     * type, address; null means valid.
     */
    private fun validate(): String? {
        val s = _state.value
        val name = s.companyName.trim()
        if (name.length > 30) return "企业名称最多30字"
        // A name that trims to empty skips this check and reaches the blank-name message instead.
        if (name.isNotEmpty() && !isValidProfileName(name)) {
            return "企业名称仅支持中文、英文、数字"
        }
        if (name.isBlank()) return "请填写企业名称"
        if (s.companyTypeLabel.isBlank()) return "请选择企业类型"
        if (s.address.isBlank()) return "请填写详细地址"
        return null
    }

    /**
     * Does nothing in create mode, when a positive code is already known and unchanged, or when
     * all three region parts are blank.
     */
    private suspend fun ensureCityCodeResolved() {
        if (addCompany) return
        val s = _state.value
        if (!cityCodeDirty && s.cityCode != null && s.cityCode > 0L) return
        if (s.province.isBlank() && s.city.isBlank() && s.district.isBlank()) return
        // A null code that is not marked dirty stays null; a lookup only runs after an address
        // change.
        if (cityCodeDirty) {
            // If another lookup starts before this one returns, seq no longer matches and this
            // result is dropped, leaving the flag set for the newer call.
            val seq = ++cityCodeSeq
            val code = resolveCityCodeByName(s.province, s.city, s.district) { keyword ->
                companyRepo.searchRegion(keyword)
            }
            if (seq == cityCodeSeq) {
                cityCodeDirty = false
                _state.update { it.copy(cityCode = code) }
            }
        }
    }

    /**
     * Create save: it does not resolve a city code, so the payload carries whatever cityCode the
     * state holds.
     */
    suspend fun saveNewCompany(): Result<Boolean> {
        val st = _state.value
        validate()?.let { return Result.failure(IllegalArgumentException(it)) }
        // updateDesc already cuts to 500 characters; this catches longer text that reached state
        // another way.
        if (st.desc.length > 500) return Result.failure(IllegalArgumentException("企业简介最多500字"))
        // The strict call also writes normalized text into state, but the payload here is built
        // from st, which was read before that.
        updateDailyAmount(st.dailyAmount, strict = true)?.let {
            return Result.failure(IllegalArgumentException(it))
        }
        // Blocks saving while any upload flag is set or any single item still reports isUploading.
        if (st.uploadingCover || st.uploadingImages || st.uploadingVideo ||
            st.images.any { it.isUploading } || st.videos.any { it.isUploading }
        ) {
            return Result.failure(IllegalArgumentException("媒体上传中，请稍候"))
        }
        // Set before the network call and reset on both paths below.
        _state.update { it.copy(saving = true) }
        return try {
            addCompanyRepo.createCompany(
                buildAddCompanyPayload(st),
                if (st.jobTitleLabel.isBlank()) null else st.jobTitle,
            )
            // mediaDirty is cleared only after the server call succeeds.
            _state.update { it.copy(saving = false, mediaDirty = false) }
            Result.success(true)
        } catch (e: Throwable) {
            _state.update { it.copy(saving = false) }
            Result.failure(e)
        }
    }

    /** 编辑企业，成功后刷新 If-Match 版本号 */
    suspend fun saveCompanyEdit(): Result<Boolean> {
        val st = _state.value
        validate()?.let { return Result.failure(IllegalArgumentException(it)) }
        if (st.desc.length > 500) return Result.failure(IllegalArgumentException("企业简介最多500字"))
        updateDailyAmount(st.dailyAmount, strict = true)?.let {
            return Result.failure(IllegalArgumentException(it))
        }
        if (st.uploadingCover || st.uploadingImages || st.uploadingVideo ||
            st.images.any { it.isUploading } || st.videos.any { it.isUploading }
        ) {
            return Result.failure(IllegalArgumentException("媒体上传中，请稍候"))
        }
        _state.update { it.copy(saving = true) }
        return try {
            // Runs inside try, so a lookup failure also resets saving and returns a failure.
            ensureCityCodeResolved()
            // Read again so the payload carries the city code just resolved; job title and
            // If-Match still come from st.
            val resolved = _state.value
            addCompanyRepo.updateMyCompany(
                editCompanyId,
                buildAddCompanyPayload(resolved),
                if (st.jobTitleLabel.isBlank()) null else st.jobTitle,
                st.profileIfMatch.ifBlank { null },
            )
            // A failed refresh does not fail the save; the old If-Match value is then kept.
            val refreshed = runCatching { addCompanyRepo.myCompanyForEdit(editCompanyId) }.getOrNull()
            val updatedAt = refreshed?.company?.updated_at?.takeIf { it.isNotBlank() }
            _state.update {
                it.copy(
                    saving = false,
                    profileIfMatch = updatedAt ?: it.profileIfMatch,
                    mediaDirty = false,
                )
            }
            Result.success(true)
        } catch (e: Throwable) {
            _state.update { it.copy(saving = false) }
            Result.failure(e)
        }
    }

    /**
     * Blank text becomes null, except the video fields, which are sent as "" when there is no
     * video. Images still uploading have no remote URL and are left out. Ids are joined back, so
     * [3, 7] becomes "3,7".
     */
    private fun buildAddCompanyPayload(st: CompanyFormUiState): ProfileCompanyPayload {
        val name = st.companyName.trim()
        return ProfileCompanyPayload(
            company_name = name,
            company_type = if (st.companyTypeLabel.isBlank()) null else st.companyType,
            province = st.province.trim().ifBlank { null },
            city = st.city.trim().ifBlank { null },
            city_code = st.cityCode?.takeIf { it > 0L },
            district = st.district.trim().ifBlank { null },
            address = st.address.trim().ifBlank { null },
            latitude = st.latitude,
            longitude = st.longitude,
            cover_url = st.coverUrl.ifBlank { null },
            image_urls = st.images.mapNotNull { it.remoteUrl.takeIf { u -> u.isNotBlank() } }
                .ifEmpty { null },
            video_url = st.videos.mapNotNull { it.remoteUrl.takeIf { u -> u.isNotBlank() } }
                .firstOrNull() ?: "",
            video_cover_url = st.videos.mapNotNull { it.coverRemoteUrl.takeIf { u -> u.isNotBlank() } }
                .firstOrNull() ?: "",
            desc = st.desc.trim().ifBlank { null },
            daily_recycle_amount = st.dailyAmount.trim().ifBlank { null },
            supply = st.supplyIds.takeIf { it.isNotEmpty() }?.joinToString(","),
            purchase = st.purchaseIds.takeIf { it.isNotEmpty() }?.joinToString(","),
        )
    }

    /**
     * No-op while loading or once loaded; a failed load leaves the list empty, so a later call
     * tries again.
     */
    fun ensureCategories() {
        if (_state.value.categories.isNotEmpty() || _state.value.categoriesLoading) return
        viewModelScope.launch {
            _state.update { it.copy(categoriesLoading = true) }
            runCatching { publishRepo.categoryTree() }
                .onSuccess { cats -> _state.update { it.copy(categories = cats) } }
            // Runs after both success and failure, so the loading flag never stays set.
            _state.update { it.copy(categoriesLoading = false) }
        }
    }

    fun updateDesc(value: String) {
        // Cuts the text at 500 characters as typed.
        _state.update { it.copy(desc = value.take(500)) }
    }

    /** @return 校验错误文案；strict 为提交前整段校验 */
    fun updateDailyAmount(raw: String, strict: Boolean = false): String? {
        // Empty input clears the field and is always accepted.
        if (raw.trim().isEmpty()) {
            _state.update { it.copy(dailyAmount = "") }
            return null
        }
        // Non-strict typing passes true as the third argument, letting half-typed values through,
        // while strict mode checks the whole text.
        val result = PositiveNumeric.validate(raw, "日回收量", !strict)
        if (!result.ok) {
            val reason = result.reason
            // The field is cleared only for reasons PositiveNumeric marks for clearing; otherwise
            // the old text stays and only the message is returned.
            if (reason != null && PositiveNumeric.shouldClearOnReject(reason)) {
                _state.update { it.copy(dailyAmount = "") }
            }
            return result.message
        }
        // 非 strict 时保留末尾「.」的输入中间态；否则保存规范化后的数值文本
        val stored = when {
            // While typing, "12." is kept as is; in strict mode the parsed number is stored in
            // normalized form instead.
            !strict && raw.trim().endsWith(".") -> raw.trim()
            else -> result.num?.let { PositiveNumeric.formatDecimalText(it) } ?: raw.trim()
        }
        _state.update { it.copy(dailyAmount = stored) }
        return null
    }

    /**
     * Clears the URL only; unlike removeVideo it does not delete the uploaded file.
     */
    fun removeCover() {
        _state.update { it.copy(coverUrl = "", mediaDirty = true) }
    }

    /**
     * An index outside the list removes nothing but still sets mediaDirty.
     */
    fun removeImage(index: Int) {
        _state.update {
            it.copy(images = it.images.filterIndexed { i, _ -> i != index }, mediaDirty = true)
        }
    }

    /**
     * Removes then inserts at toIndex; [A, B, C] moved from 0 to 2 gives [B, C, A]. Indices
     * outside the list leave the state unchanged.
     */
    fun moveImage(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        _state.update { st ->
            val list = st.images.toMutableList()
            if (fromIndex !in list.indices || toIndex !in list.indices) return@update st
            list.add(toIndex, list.removeAt(fromIndex))
            st.copy(images = list, mediaDirty = true)
        }
    }

    fun removeVideo() {
        viewModelScope.launch {
            // Only the first video is handled, since the form holds at most one.
            val current = _state.value.videos.firstOrNull() ?: return@launch
            val urls = listOf(current.remoteUrl, current.coverRemoteUrl)
                .map { it.trim() }
                .filter { it.isNotBlank() }
            // With nothing uploaded, or an upload still running, the item is dropped locally
            // without a delete call.
            if (urls.isEmpty() || current.isUploading) {
                _state.update { it.copy(videos = emptyList(), uploadingVideo = false, mediaDirty = true) }
                return@launch
            }
            // Setting the flag during the delete makes both save methods refuse until it ends.
            _state.update { it.copy(uploadingVideo = true) }
            runCatching { MediaUploadRepository.deleteUploadedUrls(urls) }
                .onSuccess {
                    _state.update { it.copy(videos = emptyList(), uploadingVideo = false, mediaDirty = true) }
                }
                .onFailure { error ->
                    _state.update { st -> st.copy(uploadingVideo = st.videos.any { it.isUploading }) }
                    AppToast.show(error.message?.trim().orEmpty().ifBlank { "删除失败" })
                }
        }
    }

    /**
     * Replaces the ids of one kind; names are only added, never removed, so the map can keep names
     * of ids no longer selected.
     */
    fun setCategorySelection(kind: CategoryKind, ids: List<Int>, names: Map<Int, String>) {
        _state.update { st ->
            val merged = st.categoryNames.toMutableMap().apply { putAll(names) }
            when (kind) {
                CategoryKind.Purchase -> st.copy(purchaseIds = ids, categoryNames = merged)
                CategoryKind.Supply -> st.copy(supplyIds = ids, categoryNames = merged)
            }
        }
    }

    /**
     * Removes by position; the names map and mediaDirty are left unchanged.
     */
    fun removePurchaseTag(index: Int) {
        _state.update { st ->
            st.copy(purchaseIds = st.purchaseIds.filterIndexed { i, _ -> i != index })
        }
    }

    /**
     * Same as removePurchaseTag, for the supply list.
     */
    fun removeSupplyTag(index: Int) {
        _state.update { st ->
            st.copy(supplyIds = st.supplyIds.filterIndexed { i, _ -> i != index })
        }
    }

    /**
     * coverUrl changes only when the upload succeeds; the previous cover file is not deleted.
     */
    suspend fun uploadCover(context: Context, uri: Uri): Result<Unit> {
        _state.update { it.copy(uploadingCover = true) }
        return runCatching {
            val url = MediaUploadRepository.uploadImageFromUri(context, uri)
            _state.update {
                it.copy(coverUrl = url, mediaDirty = true)
            }
        }.fold(
            onSuccess = {
                _state.update { it.copy(uploadingCover = false) }
                Result.success(Unit)
            },
            onFailure = {
                _state.update { it.copy(uploadingCover = false) }
                Result.failure(it)
            },
        )
    }

    suspend fun addImages(context: Context, uris: List<Uri>): Result<Unit> {
        // Caps the list at 5: with 3 images and 4 uris, room is 2 and only the first two uris are
        // used.
        val room = 5 - _state.value.images.size
        if (room <= 0 || uris.isEmpty()) return Result.success(Unit)
        val picked = uris.take(room)
        // Local placeholders appear at once and are replaced in place when their uploads finish.
        val placeholders = picked.map { PublishImageItem(localUri = it) }
        _state.update {
            it.copy(
                images = (it.images + placeholders).take(5),
                uploadingImages = true,
                mediaDirty = true,
            )
        }
        return try {
            // Uploads run one by one on the IO dispatcher; the first exception stops the batch.
            val urls = picked.map { uri -> withContext(Dispatchers.IO) { MediaUploadRepository.uploadImageFromUri(context, uri) } }
            _state.update {
                it.copy(
                    images = it.images.map { item ->
                        // Matches each placeholder by identity, so removed or moved items stay
                        // correct.
                        val offset = placeholders.indexOfFirst { p -> p === item }
                        if (offset >= 0) {
                            PublishImageItem(remoteUrl = urls[offset], localUri = item.localUri)
                        } else {
                            item
                        }
                    },
                    uploadingImages = false,
                )
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            _state.update {
                it.copy(
                    images = it.images.filterNot { item -> placeholders.any { p -> p === item } },
                    uploadingImages = false,
                )
            }
            Result.failure(e)
        }
    }

    suspend fun uploadVideo(context: Context, uri: Uri): Result<Unit> {
        val appContext = context.applicationContext
        // Old URLs are captured before the preview replaces the item, so they can be deleted after
        // the new upload succeeds.
        val replacing = _state.value.videos.firstOrNull()
        val oldUrls = listOfNotNull(replacing?.remoteUrl, replacing?.coverRemoteUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // A missing thumbnail is tolerated; the item then has no local cover.
        val thumb = runCatching { VideoSystemThumb.createJpegFile(appContext, uri) }.getOrNull()
        // A snapshot failure returns before any state change.
        val snapshot = runCatching {
            MediaUploadRepository.snapshotUriForUpload(appContext, uri, true)
        }.getOrElse { return Result.failure(it) }
        val videoPreview = snapshot.toUploadPreviewUri()
        val previewItem = PublishVideoItem(
            localUri = videoPreview,
            coverLocalUri = thumb?.toUploadPreviewUri(),
        )
        // The preview replaces any existing video at once; on failure the old item is not
        // restored.
        _state.update {
            it.copy(videos = listOf(previewItem), uploadingVideo = true, mediaDirty = true)
        }
        return runCatching {
            // Uploads the snapshot copy, not the original uri.
            val uploaded = MediaUploadRepository.uploadVideoWithCoverFromUri(appContext, videoPreview)
            // 优先上传本地抽帧封面，失败或缺失时用视频上传返回的封面
            var coverUrl = previewItem.coverLocalUri?.let { coverUri ->
                runCatching { MediaUploadRepository.uploadImageFromUri(appContext, coverUri) }.getOrDefault("")
            } ?: ""
            if (coverUrl.isBlank()) {
                coverUrl = uploaded.coverUrl
            }
            // Old files are deleted only after the new upload succeeds, and a failed delete is
            // ignored.
            if (oldUrls.isNotEmpty()) {
                runCatching { MediaUploadRepository.deleteUploadedUrls(oldUrls) }
            }
            // Matches by item id, so if the preview was removed or replaced meanwhile, nothing is
            // written.
            _state.update {
                it.copy(
                    videos = it.videos.map { video ->
                        if (video.id == previewItem.id) {
                            video.copy(
                                remoteUrl = uploaded.url,
                                coverRemoteUrl = coverUrl,
                            )
                        } else {
                            video
                        }
                    },
                )
            }
        }.fold(
            onSuccess = {
                _state.update { st ->
                    st.copy(uploadingVideo = st.videos.any { it.isUploading })
                }
                Result.success(Unit)
            },
            onFailure = {
                _state.update { st ->
                    val videos = st.videos.filterNot { video ->
                        video.id == previewItem.id && video.remoteUrl.isBlank()
                    }
                    // Only the preview item still lacking a remote URL is dropped, and the flag is
                    // recomputed from what remains.
                    st.copy(
                        videos = videos,
                        uploadingVideo = videos.any { video -> video.isUploading },
                    )
                }
                Result.failure(it)
            },
        )
    }
}

/** 编辑企业表单的 ViewModel：与新增共用 [CompanyFormViewModel]，地图选点结果键见其 companion。 */
typealias CompanyEditFormViewModel = CompanyFormViewModel
