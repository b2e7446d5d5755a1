/*
 * Backs a publish form for creating or editing a listing, holding every field in one immutable
 * state that the screen observes. On creation, an init coroutine loads the category tree, loads
 * the listing being edited if there is one, and loads the user's companies. For new listings it
 * then picks a default region from the selected company or from the device location. User edits go
 * through update, pick, add, move and remove methods that trim, cap and check values before
 * replacing the state. Images and videos are uploaded to remote URLs and tracked per item while in
 * flight. submit checks the form, builds the request body and sends either a create or an update
 * with a reused idempotency key.
 */
package com.telrelia.app.ui.publish

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CategoryNode
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.PublishInfoBody
import com.telrelia.app.data.api.PublishInfoEditDetail
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.api.normalizeImageUrlList
import com.telrelia.app.data.api.normalizeVideoUrlList
import com.telrelia.app.data.repository.CompanyInviteRepository
import com.telrelia.app.data.repository.PublishRepository
import com.telrelia.app.media.MediaUploadRepository
import com.telrelia.app.media.VideoSystemThumb
import com.telrelia.app.media.isVideoLikeUrl
import com.telrelia.app.media.toUploadPreviewUri
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.location.PickedRegion
import com.telrelia.app.ui.location.regionNameMatches
import com.telrelia.app.util.LocationHelper
import com.telrelia.app.util.PositiveNumeric
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * infoType is sent unchanged as info_type; an editInfoId above zero switches the form into edit
 * mode, which loads the existing listing and never picks a default region.
 */
class PublishFormViewModel(
    val infoType: Int,
    private val editInfoId: Int = 0,
    private val repo: PublishRepository = PublishRepository(),
) : ViewModel() {
    /**
     * Every mutation goes through update with a copy, so observers of state always see a whole
     * snapshot and never a half-applied change.
     */
    internal val _state = MutableStateFlow(PublishFormUiState())
    val state: StateFlow<PublishFormUiState> = _state.asStateFlow()

    // Kept across retries of the same submit until one succeeds
    private var idempotencyKey: String? = null

    // Bumped for every default-region lookup so stale async results are dropped
    private var defaultRegionSeq = 0
    /**
     * Set once the user picks regions; from then on, automatic default-region results are ignored
     * so they cannot overwrite the user's choice.
     */
    private var regionTouched = false

    /**
     * Reuses the key from a failed attempt, so resending the same submission goes out under one
     * request id and only a success starts a fresh key.
     */
    private fun getOrCreateIdempotencyKey(): String =
        idempotencyKey ?: createClientRequestId().also { idempotencyKey = it }

    /**
     * Called only after a successful submit, so the next submission gets a new key.
     */
    private fun completeSubmitSession() {
        idempotencyKey = null
    }

    /**
     * The steps run one after another in a single coroutine: categories, then edit detail, then
     * the category label, then companies, then the default region, so each step can read what the
     * earlier ones stored.
     */
    init {
        viewModelScope.launch {
            if (editInfoId > 0) {
                _state.update { it.copy(loading = true, editInfoId = editInfoId) }
            }
            // A failure here is kept in the Result instead of thrown, so a failed category load
            // cannot stop the detail and company steps that follow.
            val categoriesJob = runCatching { repo.categoryTree() }
            val detailJob = if (editInfoId > 0) {
                runCatching { repo.fetchPublishDetail(editInfoId) }
            } else {
                null
            }

            // loadingCategories is cleared on both paths, leaving an empty category list when the
            // request fails.
            categoriesJob.onSuccess { tree ->
                _state.update { it.copy(loadingCategories = false, categories = tree) }
            }.onFailure {
                _state.update { it.copy(loadingCategories = false) }
            }

            // applyEditDetail stores the fields at once but resolves regions in a separate
            // coroutine, so regions can arrive after this init sequence has finished.
            detailJob?.onSuccess { detail ->
                applyEditDetail(detail)
            }?.onFailure { e ->
                _state.update { it.copy(loading = false, loadError = mapHttpFailureMessage(e, "加载编辑详情失败")) }
            }

            // Category names are rebuilt here because the detail only carries ids, and the names
            // can be looked up only once the tree has loaded; e.g. ids [3, 7] whose leaves are "A
            // / B" and "C" give "A / B、C", while ids with no match keep the previous label.
            _state.update { st ->
                val count = st.categoryIds.size
                val label = if (count > 0) {
                    st.categoryIds.mapNotNull { id ->
                        findCategoryLabel(st.categories, id).takeIf { it.isNotBlank() }
                    }.joinToString("、").ifBlank { st.categoryLabel }
                } else {
                    st.categoryLabel
                }
                st.copy(loading = false, categoryLabel = label)
            }

            // A failed company request is treated as having no companies, which leaves companyId
            // at 0.
            val companies = runCatching { CompanyInviteRepository().myCompanies() }.getOrDefault(emptyList())
            _state.update { st ->
                val keep = st.companyId.takeIf { id -> id > 0 && companies.any { it.company_id == id } }
                val preferredCompanyId = keep
                    ?: companies.firstOrNull { it.is_default }?.company_id
                    ?: companies.firstOrNull()?.company_id
                    ?: 0
                st.copy(companies = companies, companyId = preferredCompanyId)
            }
            // Only new listings get an automatic region; edit mode keeps the regions from the
            // detail.
            if (editInfoId <= 0) {
                refreshDefaultRegion(companies = companies, fallbackToLocation = true)
            }
        }
    }

    /**
     * Fills in a region the user has not chosen yet, preferring the selected company's city and,
     * when fallbackToLocation is set, the device location. It does nothing in edit mode or after
     * the user has picked regions.
     */
    private suspend fun refreshDefaultRegion(
        companies: List<MyCompanyItem>,
        fallbackToLocation: Boolean,
    ) {
        if (editInfoId > 0 || regionTouched) return
        // Each call takes a new sequence number; after every suspension the result is applied only
        // if no later call has started and the user still has not picked a region.
        val seq = ++defaultRegionSeq
        val companyId = _state.value.companyId
        val company = companies.find { it.company_id == companyId }
            ?: companies.firstOrNull { it.is_default }
            ?: companies.firstOrNull()

        // Suspends while the company's location is resolved, so a company switch or a manual pick
        // can happen before the check on the next line.
        val companyRegion = resolveRegionForCompany(company)
        if (seq != defaultRegionSeq || regionTouched) return

        if (companyRegion != null) {
            setDefaultRegion(companyRegion)
            return
        }

        // A company switch passes false, so changing companies never falls back to reading the
        // device location.
        if (!fallbackToLocation) return
        applyDeviceLocationRegion(seq)
    }

    /**
     * Replaces the whole region list with this one entry. It drops a region without a positive
     * city code or without a city name, and a blank province name falls back to the city name.
     */
    private fun setDefaultRegion(region: PickedRegion) {
        val cityName = region.cityName.trim()
        val cityCode = region.cityCode?.takeIf { it > 0 } ?: return
        if (cityName.isBlank()) return
        val safe = region.copy(
            provinceName = region.provinceName.trim().ifBlank { cityName },
            cityCode = cityCode,
            cityName = cityName,
        )
        _state.update {
            it.copy(
                regions = listOf(safe),
                regionsLabel = formatRegionsLabel(listOf(safe)),
            )
        }
    }

    /**
     * Tries three ways to turn a company's address into a region: a stored positive city code with
     * a city name is used directly, then a name match against the region tree, then a keyword
     * search by city name that takes the first level-2 hit with a positive code.
     */
    private suspend fun resolveRegionForCompany(company: MyCompanyItem?): PickedRegion? {
        if (company == null) return null
        val city = company.city?.trim().orEmpty()
        val province = company.province?.trim().orEmpty()
        val cityCode = company.city_code?.takeIf { it > 0 }
        if (cityCode != null && city.isNotBlank()) {
            return PickedRegion(
                provinceName = province.ifBlank { city },
                cityCode = cityCode,
                cityName = city,
            )
        }
        // With only a province name, that name also serves as the city name for the match, which
        // suits regions listed under themselves.
        if (city.isBlank() && province.isBlank()) return null
        runCatching {
            resolveRegionByNames(province, city.ifBlank { province })
        }.getOrNull()?.let { return it }

        // The keyword search needs a city name, so a company with only a province name stops here.
        if (city.isBlank()) return null
        val keyword = city
        val results = runCatching { repo.searchRegion(keyword) }.getOrNull() ?: return null
        val cityHit = results.firstOrNull { it.level == 2 && it.code > 0 } ?: return null
        return PickedRegion(
            provinceName = province.ifBlank { cityHit.name },
            cityCode = cityHit.code,
            cityName = cityHit.name,
        )
    }

    /**
     * Asks for the device location and maps its province and city names onto the region tree. When
     * that mapping fails, it sets only the display label and leaves the region list empty, so
     * submit sends no region ids for it.
     */
    private suspend fun applyDeviceLocationRegion(seq: Int) {
        val snapshot = runCatching {
            com.telrelia.app.util.LocationHelper.getDeviceLocation(
                TelreliaApp.instance,
            )
        }.getOrNull() ?: return
        // Location lookup suspends, so the sequence and touch checks are repeated here and again
        // after the name resolution below.
        if (seq != defaultRegionSeq || regionTouched) return

        // A blank city, as reported for some locations, is replaced by the province name.
        val cityName = snapshot.city?.takeIf { it.isNotBlank() } ?: snapshot.province
        if (cityName.isNullOrBlank()) return

        val region = runCatching {
            resolveRegionByNames(snapshot.province, cityName)
        }.getOrNull()

        if (seq != defaultRegionSeq || regionTouched) return
        if (region != null) {
            setDefaultRegion(region)
            return
        }

        // The helper's display text is used unless it equals that one reserved label, in which
        // case the raw city name is shown instead.
        val fallback = com.telrelia.app.util.LocationHelper.getDisplayText(cityName)
        _state.update {
            it.copy(regionsLabel = fallback.takeIf { label -> label != "同城" } ?: cityName)
        }
    }

    /**
     * Copies an existing listing into the form with the same caps as manual entry: 5 images, 3
     * videos and 10 categories. Numbers are formatted back into input text. Regions are resolved
     * afterwards in the background.
     */
    private fun applyEditDetail(detail: PublishInfoEditDetail) {
        val images = detail.image_urls.map { it.trim() }.filter { it.isNotBlank() }.take(5)
        // A listing with no images shows its cover as the only image, unless the cover URL looks
        // like a video.
        val displayImages = images.ifEmpty {
            val cover = detail.cover_url?.trim().orEmpty()
            if (cover.isNotBlank() && !isVideoLikeUrl(cover)) listOf(cover) else emptyList()
        }
        val videoUrls = detail.video_urls.map { it.trim() }.filter { it.isNotBlank() }.take(3)
        val coverList = detail.video_cover_urls
        val mainCover = detail.cover_url?.trim().orEmpty()
        val displaySet = displayImages.toSet()
        // Covers are matched to videos by position, and a video-like cover from the API is treated
        // as missing.
        val videoItems = videoUrls.mapIndexed { index, url ->
            val fromApi = coverList.getOrNull(index)?.trim().orEmpty()
                .takeIf { it.isNotBlank() && !isVideoLikeUrl(it) }
                .orEmpty()
            // The main cover stands in for the first video's cover unless it is already shown as an image
            val cover = if (index == 0 && fromApi.isBlank() && mainCover.isNotBlank() &&
                !isVideoLikeUrl(mainCover) && mainCover !in displaySet
            ) {
                mainCover
            } else {
                fromApi
            }
            PublishVideoItem(remoteUrl = url, coverRemoteUrl = cover)
        }
        // Only positive, distinct ids are kept, at most 10, matching pickCategories and submit.
        val categoryIds = detail.category_ids.filter { it > 0 }.distinct().take(10)

        // info_id from the detail wins when positive; otherwise the constructor id stays as the
        // edit target.
        _state.update { st ->
            st.copy(
                editInfoId = detail.info_id?.takeIf { it > 0 } ?: editInfoId,
                editUpdatedAt = detail.updated_at?.trim().orEmpty(),
                title = detail.title.trim(),
                desc = detail.desc?.trim().orEmpty(),
                categoryIds = categoryIds,
                quantity = PositiveNumeric.formatNumberForInput(detail.quantity),
                priceMin = PositiveNumeric.formatNumberForInput(detail.price_min),
                priceMax = PositiveNumeric.formatNumberForInput(detail.price_max),
                images = displayImages.map { PublishImageItem(remoteUrl = it) },
                videos = videoItems,
                companyId = detail.company_id?.takeIf { it > 0 } ?: st.companyId,
            )
        }

        // Region resolution may need several region-list requests, so it runs in its own coroutine
        // instead of holding up the other fields.
        viewModelScope.launch {
            applyEditDetailRegions(detail)
        }
    }

    /**
     * Maps each city to the location helper's display text, falling back to the trimmed name, then
     * drops blanks and the reserved label and joins with "、"; e.g. two cities A and B give "A、B".
     */
    internal fun formatRegionsLabel(regions: List<PickedRegion>): String =
        regions.map { region ->
            LocationHelper.getDisplayText(region.cityName.trim()).ifBlank { region.cityName.trim() }
        }.filter { it.isNotBlank() && it != "同城" }.joinToString("、")

    /**
     * No province code is given, so resolveRegionByCodes never finds a province hit on this path
     * and goes straight to the province and all-cities searches.
     */
    internal suspend fun resolveRegionByCode(code: Long, fallbackCityName: String = ""): PickedRegion? {
        if (code <= 0) return null
        return resolveRegionByCodes(provinceCode = null, cityCode = code, fallbackCityName = fallbackCityName)
    }

    /**
     * Turns a province code and/or city code into a named region by walking the region tree level
     * by level. When a code matches nothing, a non-blank fallback name still yields a region
     * carrying that code. Without a name, the region falls back to the province hit, or null.
     */
    private suspend fun resolveRegionByCodes(
        provinceCode: Long?,
        cityCode: Long?,
        fallbackCityName: String = "",
    ): PickedRegion? {
        if (cityCode == null && provinceCode == null) return null
        // Used only when no tree lookup matches; it keeps the requested city code, so a named but
        // unresolved region still submits its id.
        fun buildFallback(cityName: String, province: RegionItem?): PickedRegion {
            val name = cityName.ifBlank { fallbackCityName.trim() }
            return PickedRegion(
                provinceCode = province?.code,
                provinceName = province?.name.orEmpty().ifBlank { name },
                cityCode = cityCode,
                cityName = name,
            )
        }

        // regionList(null) returns the top level; passing a code returns that region's children.
        val provinces = repo.regionList(null)
        val provinceHit = provinceCode?.let { code -> provinces.find { it.code == code } }
        // With only a province code, the province stands as both province and city, using the same
        // code for both.
        if (cityCode == null) {
            return provinceHit?.let { province ->
                PickedRegion(
                    provinceCode = province.code,
                    provinceName = province.name,
                    cityCode = province.code,
                    cityName = province.name,
                )
            }
        }
        // A province with no children is treated as its own single city, so a city code equal to
        // the province code still matches.
        if (provinceHit != null) {
            val cities = repo.regionList(provinceHit.code).ifEmpty { listOf(provinceHit) }
            cities.find { it.code == cityCode }?.let { cityHit ->
                return PickedRegion(
                    provinceCode = provinceHit.code,
                    provinceName = provinceHit.name,
                    cityCode = cityHit.code,
                    cityName = cityHit.name,
                )
            }
        }

        // A city code that is itself a top-level code becomes a region whose province and city are
        // the same entry.
        provinces.find { it.code == cityCode }?.let { directProvince ->
            return PickedRegion(
                provinceCode = directProvince.code,
                provinceName = directProvince.name,
                cityCode = directProvince.code,
                cityName = directProvince.name,
            )
        }
        // Search every province's cities for the code
        for (province in provinces) {
            repo.regionList(province.code).find { it.code == cityCode }?.let { cityHit ->
                return PickedRegion(
                    provinceCode = province.code,
                    provinceName = province.name,
                    cityCode = cityHit.code,
                    cityName = cityHit.name,
                )
            }
        }
        // This and the next branch are reached only after the scan below has issued one child
        // request per province without finding the code.
        if (fallbackCityName.isNotBlank()) {
            return buildFallback(cityName = fallbackCityName.trim(), province = provinceHit)
        }

        // Without a fallback name, a province-only match is the last resort; when there is no
        // province hit, null is returned.
        return provinceHit?.let { province ->
            PickedRegion(
                provinceCode = province.code,
                provinceName = province.name,
                cityCode = province.code,
                cityName = province.name,
            )
        }
    }

    /**
     * Matches names, not codes, against the region tree. The province is found by the province
     * name, or failing that by the city name for cities listed at the top level. The city is found
     * by the city name, then the province name, then by being the only child.
     */
    private suspend fun resolveRegionByNames(provinceName: String, cityName: String): PickedRegion? {
        val targetProvince = provinceName.trim()
        // A blank city name takes the province name, so a province-only location can still
        // resolve.
        val targetCity = cityName.trim().ifBlank { targetProvince }
        if (targetCity.isBlank()) return null
        val provinces = repo.regionList(null)
        val province = provinces.find {
            regionNameMatches(it.name, targetProvince)
        } ?: provinces.find {
            regionNameMatches(it.name, targetCity)
        } ?: return null

        // A childless province stands in as its own city list, so the province itself can be
        // returned as the city.
        val cities = repo.regionList(province.code).ifEmpty { listOf(province) }
        val city = cities.find {
            regionNameMatches(it.name, targetCity)
        } ?: cities.find {
            regionNameMatches(it.name, targetProvince)
        } ?: cities.takeIf { it.size == 1 }?.first()
            ?: return null

        return PickedRegion(
            provinceCode = province.code,
            provinceName = province.name,
            cityCode = city.code,
            cityName = city.name,
        )
    }

    /**
     * Titles are cut to 40 characters and descriptions to 500 as the user types, so submit never
     * sees longer text.
     */
    fun updateTitle(v: String) = _state.update { it.copy(title = v.take(40)) }
    fun updateDesc(v: String) = _state.update { it.copy(desc = v.take(500)) }
    /**
     * Each numeric setter returns an error message for the UI, or null when the value was
     * accepted.
     */
    fun updateQuantity(v: String, strict: Boolean = false): String? =
        applyNumericInput(NumericField.QUANTITY, v, strict)

    fun updatePriceMin(v: String, strict: Boolean = false): String? =
        applyNumericInput(NumericField.PRICE_MIN, v, strict)

    fun updatePriceMax(v: String, strict: Boolean = false): String? =
        applyNumericInput(NumericField.PRICE_MAX, v, strict)

    /**
     * label is passed to PositiveNumeric.validate, so its messages can name the field.
     */
    private enum class NumericField(val label: String) {
        QUANTITY("数量"),
        PRICE_MIN("最低价"),
        PRICE_MAX("最高价"),
    }

    private fun getNumericField(field: NumericField): String = when (field) {
        NumericField.QUANTITY -> _state.value.quantity
        NumericField.PRICE_MIN -> _state.value.priceMin
        NumericField.PRICE_MAX -> _state.value.priceMax
    }

    private fun setNumericField(field: NumericField, value: String) {
        _state.update { st ->
            when (field) {
                NumericField.QUANTITY -> st.copy(quantity = value)
                NumericField.PRICE_MIN -> st.copy(priceMin = value)
                NumericField.PRICE_MAX -> st.copy(priceMax = value)
            }
        }
    }

    /**
     * Stores a numeric field from raw input and returns a message when it is rejected. Empty input
     * clears the field. A rejected value is cleared only when PositiveNumeric says that reason
     * calls for it, and is otherwise left as it was. With strict set, it also checks that the two
     * prices form a valid range.
     */
    private fun applyNumericInput(field: NumericField, raw: String, strict: Boolean): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) {
            setNumericField(field, "")
            return null
        }
        // The third argument is true for live typing and false for strict, final input.
        val result = PositiveNumeric.validate(raw, field.label, !strict)
        if (!result.ok) {
            val reason = result.reason
            if (reason != null && PositiveNumeric.shouldClearOnReject(reason)) setNumericField(field, "")
            return result.message
        }
        // Keep a trailing dot while the user is still typing
        if (!strict && trimmed.endsWith(".")) {
            setNumericField(field, trimmed)
        } else {
            // An accepted number is stored in PositiveNumeric's decimal format instead of the raw
            // text; without a parsed number, the trimmed text is kept.
            setNumericField(field, result.num?.let { PositiveNumeric.formatDecimalText(it) } ?: trimmed)
        }
        // The range check runs only in strict mode and after the new value is stored; e.g. a min
        // of 20 with a max of 10 keeps both values but returns the range message.
        if (strict && (field == NumericField.PRICE_MIN || field == NumericField.PRICE_MAX)) {
            val range = PositiveNumeric.validatePriceRange(_state.value.priceMin, _state.value.priceMax)
            if (!range.ok) return range.message
        }
        return null
    }

    private fun NumericField.toFieldTarget(): PublishFieldTarget = when (this) {
        NumericField.QUANTITY -> PublishFieldTarget.QUANTITY
        NumericField.PRICE_MIN -> PublishFieldTarget.PRICE_MIN
        NumericField.PRICE_MAX -> PublishFieldTarget.PRICE_MAX
    }

    /**
     * Rechecks all three fields in enum order and stops at the first failure, returning it with
     * the field to point at. Valid values are written back in normalised form before the price
     * range is checked, and null means everything passed.
     */
    private fun validateNumericFieldsBeforeSubmit(): PublishValidationException? {
        NumericField.entries.forEach { field ->
            val raw = getNumericField(field)
            val result = PositiveNumeric.validate(raw, field.label)
            if (!result.ok) {
                val reason = result.reason
                if (reason != null && PositiveNumeric.shouldClearOnReject(reason)) setNumericField(field, "")
                return PublishValidationException(result.message ?: "请输入正数", field.toFieldTarget())
            }
            setNumericField(field, result.num?.let { PositiveNumeric.formatDecimalText(it) } ?: raw.trim())
        }
        val range = PositiveNumeric.validatePriceRange(_state.value.priceMin, _state.value.priceMax)
        if (!range.ok) {
            return PublishValidationException(range.message ?: "最高价不能低于最低价", PublishFieldTarget.PRICE_MAX)
        }
        return null
    }

    /**
     * Blank or invalid text gives null, so that field is left out of the body instead of blocking
     * the submit.
     */
    private fun parseNumericField(field: NumericField): Double? {
        val raw = getNumericField(field)
        if (raw.isBlank()) return null
        val result = PositiveNumeric.validate(raw, field.label)
        if (!result.ok) return null
        return result.num
    }

    /**
     * Names from the picker are preferred; ids it did not name are looked up in the loaded tree,
     * and ids with no name at all are left out of the label but kept in categoryIds.
     */
    fun pickCategories(ids: List<Int>, names: Map<Int, String>) {
        val safeIds = ids.filter { it > 0 }.distinct().take(10)
        val label = safeIds.mapNotNull { id ->
            names[id]?.takeIf { it.isNotBlank() }
                ?: findCategoryLabel(_state.value.categories, id).takeIf { it.isNotBlank() }
        }.joinToString("、")
        _state.update {
            it.copy(
                categoryIds = safeIds,
                categoryLabel = label,
            )
        }
    }

    private fun findCategoryLabel(categories: List<CategoryNode>, targetId: Int): String =
        flattenLeaves(categories).firstOrNull { it.first == targetId }?.second.orEmpty()

    /**
     * Replaces the whole region list and marks regions as user-chosen, which stops all later
     * default-region updates, even when the new list is empty.
     */
    fun pickRegions(picked: List<PickedRegion>) {
        regionTouched = true
        // Items without a positive city code or a city name are dropped, duplicate city codes keep
        // their first entry, and at most 10 remain.
        val safe = picked.mapNotNull { item ->
            val cityName = item.cityName.trim()
            val cityCode = item.cityCode?.takeIf { it > 0 } ?: return@mapNotNull null
            if (cityName.isBlank()) return@mapNotNull null
            PickedRegion(
                provinceCode = item.provinceCode,
                provinceName = item.provinceName.trim().ifBlank { cityName },
                cityCode = cityCode,
                cityName = cityName,
            )
        }.distinctBy { it.cityCode }.take(10)
        _state.update { it.copy(regions = safe, regionsLabel = formatRegionsLabel(safe)) }
    }

    /**
     * Adds one region and returns an error text, or null on success. An existing city code is a
     * silent no-op. Unlike pickRegions, this does not set regionTouched.
     */
    fun addRegion(picked: PickedRegion): String? {
        val cityName = picked.cityName.trim()
        val cityCode = picked.cityCode?.takeIf { it > 0 } ?: return "地区无效"
        if (cityName.isBlank()) return "地区无效"
        val safe = PickedRegion(
            provinceCode = picked.provinceCode,
            provinceName = picked.provinceName.trim().ifBlank { cityName },
            cityCode = cityCode,
            cityName = cityName,
        )
        // err is set inside the update lambda, because the size check must see the same state that
        // is written.
        var err: String? = null
        _state.update { st ->
            if (st.regions.any { it.cityCode == safe.cityCode }) return@update st
            if (st.regions.size >= 10) {
                err = "最多只能选择10个"
                return@update st
            }
            val regions = st.regions + safe
            st.copy(regions = regions, regionsLabel = formatRegionsLabel(regions))
        }
        return err
    }

    /**
     * Removes the image by position only; the uploaded file is not deleted. The uploading flag is
     * recomputed so removing an in-flight image can clear it.
     */
    fun removeImage(index: Int) = _state.update {
        val next = it.images.filterIndexed { i, _ -> i != index }
        it.copy(
            images = next,
            uploadingImages = next.any { img -> img.isUploading },
        )
    }

    /**
     * Out-of-range indices leave the list unchanged; e.g. moving 0 to 2 in [a, b, c] removes a,
     * leaving [b, c], and inserts it at 2, giving [b, c, a].
     */
    fun moveImage(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        _state.update { st ->
            val list = st.images.toMutableList()
            if (fromIndex !in list.indices || toIndex !in list.indices) return@update st
            list.add(toIndex, list.removeAt(fromIndex))
            st.copy(images = list)
        }
    }

    /**
     * Shows a toast for any failure, such as when another upload blocks removal or deleting the
     * remote files fails.
     */
    fun removeVideo(index: Int) {
        viewModelScope.launch {
            removeVideoAndDelete(index).onFailure { e ->
                AppToast.show(e.message?.trim().orEmpty().ifBlank { "删除失败" })
            }
        }
    }

    /**
     * Deletes an uploaded video and its cover from the server before dropping the item. An item
     * still uploading is dropped without a delete request. An out-of-range index counts as
     * success.
     */
    private suspend fun removeVideoAndDelete(index: Int): Result<Unit> {
        val st = _state.value
        val item = st.videos.getOrNull(index) ?: return Result.success(Unit)
        // While any upload runs, only the in-flight video itself may be removed.
        if ((st.uploadingImages || st.uploadingVideos) && !item.isUploading) {
            return Result.failure(IllegalArgumentException("媒体上传中，请稍候"))
        }
        val urls = listOf(item.remoteUrl, item.coverRemoteUrl)
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // uploadingVideos is raised during the delete so submit and other removals are blocked
        // until it ends.
        if (urls.isNotEmpty() && !item.isUploading) {
            _state.update { s -> s.copy(uploadingVideos = true) }
            val deleteResult = runCatching { MediaUploadRepository.deleteUploadedUrls(urls) }
            if (deleteResult.isFailure) {
                // On failure the item stays in the list, and the flag goes back to whatever
                // in-flight uploads remain.
                _state.update { s -> s.copy(uploadingVideos = s.videos.any { it.isUploading }) }
                return Result.failure(deleteResult.exceptionOrNull() ?: IllegalStateException("删除失败"))
            }
        }
        _state.update { s ->
            val next = s.videos.filterNot { it.id == item.id }
            s.copy(
                videos = next,
                uploadingVideos = next.any { it.isUploading },
            )
        }
        return Result.success(Unit)
    }

    fun moveVideo(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) return
        _state.update { st ->
            val list = st.videos.toMutableList()
            if (fromIndex !in list.indices || toIndex !in list.indices) return@update st
            list.add(toIndex, list.removeAt(fromIndex))
            st.copy(videos = list)
        }
    }

    /**
     * Adds videos up to a total of 3, shows them at once with local previews, then uploads them.
     * Each video is uploaded together with its system thumbnail as the cover. On any failure,
     * every new item still lacking a remote URL is removed and the error is returned.
     */
    suspend fun addVideos(context: Context, uris: List<Uri>): Result<Unit> {
        val remaining = 3 - _state.value.videos.size
        if (remaining <= 0 || uris.isEmpty()) return Result.success(Unit)
        // Only as many URIs as free slots are taken; e.g. with 1 video already present, 2 of 5
        // picked URIs are used.
        val items = uris.take(remaining).map { uri ->
            val coverFile = runCatching { VideoSystemThumb.createJpegFile(context, uri) }.getOrNull()
            // Non-file URIs are first copied to a local snapshot; if one copy fails, the method
            // returns before any item reaches the state.
            val localUri = uri.let { u ->
                if (u.scheme == "file") {
                    u
                } else {
                    runCatching {
                        MediaUploadRepository.snapshotUriForUpload(context, u, true).toUploadPreviewUri()
                    }.getOrElse { return Result.failure(it) }
                }
            }
            PublishVideoItem(
                localUri = localUri,
                coverLocalUri = coverFile?.toUploadPreviewUri(),
            )
        }
        // The take(3) guards against videos added by another call while the snapshots were being
        // made.
        _state.update { it.copy(videos = (it.videos + items).take(3), uploadingVideos = true) }
        return try {
            // The uploads run at the same time, and the first failure cancels the rest and
            // surfaces in the catch below.
            coroutineScope {
                items.map { item ->
                    async {
                        val localUri = item.localUri ?: return@async
                        val remoteUrl = MediaUploadRepository.uploadVideoFromUri(context, localUri)
                        val coverRemoteUrl = item.coverLocalUri
                            ?.let { MediaUploadRepository.uploadImageFromUri(context, it) }
                            .orEmpty()
                        // Items are matched by id, since their positions may change through moves
                        // or removals while uploads run.
                        _state.update { st ->
                            st.copy(
                                videos = st.videos.map {
                                    if (it.id == item.id) {
                                        it.copy(remoteUrl = remoteUrl, coverRemoteUrl = coverRemoteUrl)
                                    } else {
                                        it
                                    }
                                },
                            )
                        }
                    }
                }.awaitAll()
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            // Videos that finished uploading are kept; only new items without a remote URL are
            // removed.
            val localIds = items.map { it.id }.toSet()
            _state.update { st ->
                st.copy(
                    videos = st.videos.filterNot { v ->
                        v.id in localIds && v.remoteUrl.isBlank()
                    },
                )
            }
            Result.failure(e)
        } finally {
            // Runs on success and failure alike, so the flag never stays raised after this call.
            _state.update { st -> st.copy(uploadingVideos = st.videos.any { it.isUploading }) }
        }
    }

    /**
     * Adds images up to a total of 5 and uploads them one at a time on the IO dispatcher. A failed
     * image is removed and reported by toast while the rest keep uploading, and the last error is
     * returned.
     */
    suspend fun addImages(context: Context, uris: List<Uri>): Result<Unit> {
        val remaining = 5 - _state.value.images.size
        if (remaining <= 0 || uris.isEmpty()) return Result.success(Unit)
        // The same slot limit and snapshot copy as addVideos: a failed copy returns before
        // anything is added.
        val items = uris.take(remaining).map { uri ->
            val localUri = if (uri.scheme == "file") {
                uri
            } else {
                runCatching {
                    MediaUploadRepository.snapshotUriForUpload(context, uri, false).toUploadPreviewUri()
                }.getOrElse { return Result.failure(it) }
            }
            PublishImageItem(localUri = localUri)
        }
        _state.update { it.copy(images = (it.images + items).take(5), uploadingImages = true) }
        var lastError: Throwable? = null
        // runCatching here holds each failure to its own image, so one bad upload does not stop
        // the others.
        items.forEach { item ->
            runCatching {
                val localUri = item.localUri ?: return@forEach
                val uploadedUrl = withContext(Dispatchers.IO) {
                    MediaUploadRepository.uploadImageFromUri(context, localUri)
                }
                _state.update { st ->
                    st.copy(
                        images = st.images.map {
                            if (it.id == item.id) {
                                it.copy(remoteUrl = uploadedUrl)
                            } else {
                                it
                            }
                        },
                    )
                }
            }.onFailure { e ->
                lastError = e
                // Only this item is removed, and only if it has no remote URL yet.
                _state.update { st ->
                    st.copy(images = st.images.filterNot { it.id == item.id && it.remoteUrl.isBlank() })
                }
                AppToast.show(publishUploadErrorMessage(e, "图片上传失败"))
            }
        }
        // Recomputed once after the loop, so the flag stays raised until every new image is done.
        _state.update { st -> st.copy(uploadingImages = st.images.any { it.isUploading }) }
        return lastError?.let { Result.failure(it) } ?: Result.success(Unit)
    }

    /**
     * A fire-and-forget wrapper on viewModelScope, so uploads outlive the calling screen's
     * coroutine.
     */
    fun enqueueAddImages(context: Context, uris: List<Uri>) {
        viewModelScope.launch {
            addImages(context, uris).onFailure { e ->
                AppToast.show(publishUploadErrorMessage(e, "图片上传失败"))
            }
        }
    }

    fun enqueueAddVideos(context: Context, uris: List<Uri>) {
        viewModelScope.launch {
            addVideos(context, uris).onFailure { e ->
                AppToast.show(publishUploadErrorMessage(e, "视频上传失败"))
            }
        }
    }

    /**
     * Checks, in order: title, no uploads in progress, media, categories, then numbers. It then
     * builds the body from the normalised state and sends it as an update when an edit id is set,
     * otherwise as a create. submitting is true while the request runs, and the result is reported
     * to analytics.
     */
    suspend fun submit(): Result<Unit> {
        val st = _state.value
        val title = st.title.trim()
        if (title.isBlank()) {
            return Result.failure(PublishValidationException("请输入标题", PublishFieldTarget.TITLE))
        }
        if (st.uploadingImages || st.uploadingVideos) {
            return Result.failure(IllegalArgumentException("媒体上传中，请稍候"))
        }
        if (st.images.isEmpty() && st.videos.isEmpty()) {
            return Result.failure(PublishValidationException("请上传图片或视频", PublishFieldTarget.MEDIA))
        }
        // The same filter as pickCategories, so state loaded from elsewhere still sends at most 10
        // positive, distinct ids.
        val categoryIds = st.categoryIds.filter { it > 0 }.distinct().take(10)
        if (categoryIds.isEmpty()) {
            return Result.failure(PublishValidationException("请选择类目", PublishFieldTarget.CATEGORY))
        }
        // Regions without a positive city code are skipped, and an empty list is sent as null.
        val regionIds = st.regions.mapNotNull { it.cityCode?.takeIf { c -> c > 0 } }.distinct().take(10)
        validateNumericFieldsBeforeSubmit()?.let { return Result.failure(it) }
        // Re-read because the numeric check writes normalised values into the state that st no
        // longer reflects.
        val validated = _state.value
        _state.update { it.copy(submitting = true) }
        val body = PublishInfoBody(
            info_type = infoType,
            title = title,
            desc = validated.desc.trim().ifBlank { null },
            image_urls = normalizeImageUrlList(validated.imageUrls),
            cover_url = normalizeImageUrlList(validated.imageUrls)?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() },
            video_urls = normalizeVideoUrlList(validated.videoUrls),
            video_cover_urls = validated.videos.takeIf { it.isNotEmpty() }?.map { item ->
                item.coverRemoteUrl.trim()
            },
            category_ids = categoryIds,
            quantity = parseNumericField(NumericField.QUANTITY),
            price_max = parseNumericField(NumericField.PRICE_MAX),
            price_min = parseNumericField(NumericField.PRICE_MIN),
            city_codes = regionIds.ifEmpty { null },
            company_id = validated.companyId.takeIf { it > 0 },
        )
        // Checked again after URL normalisation, because items that never got a remote URL may
        // leave both lists empty.
        if (body.image_urls.isNullOrEmpty() && body.video_urls.isNullOrEmpty()) {
            _state.update { it.copy(submitting = false) }
            return Result.failure(PublishValidationException("请上传图片或视频", PublishFieldTarget.MEDIA))
        }
        // Taken after all local checks, so a submit rejected by those checks never creates a key.
        val clientRequestId = getOrCreateIdempotencyKey()
        val result = runCatching {
            // The edit id and editUpdatedAt come from the state as it was when submit began; a
            // blank timestamp is sent as null.
            if ((st.editInfoId ?: 0) > 0) {
                repo.updatePublish(
                    infoId = st.editInfoId!!,
                    body = body,
                    idempotencyKey = clientRequestId,
                    ifMatch = st.editUpdatedAt.takeIf { it.isNotBlank() },
                )
            } else {
                repo.publish(body, idempotencyKey = clientRequestId)
            }
            Unit
        }
        // Only success clears the idempotency key; the failure event records the error message and
        // no info_id.
        result.onSuccess {
            completeSubmitSession()
            BehaviorTracker.track(
                "publish_submit",
                mapOf(
                    "info_type" to infoType,
                    "is_edit" to ((st.editInfoId ?: 0) > 0),
                    "success" to true,
                    "info_id" to (st.editInfoId ?: 0),
                ),
            )
        }.onFailure { e ->
            BehaviorTracker.track(
                "publish_submit",
                mapOf(
                    "info_type" to infoType,
                    "is_edit" to ((st.editInfoId ?: 0) > 0),
                    "success" to false,
                    "error" to (e.message ?: ""),
                ),
            )
        }
        // Cleared on both paths, after tracking, so the form can be submitted again.
        _state.update { it.copy(submitting = false) }
        return result
    }

    /**
     * Non-positive ids are ignored. Changing company in a new listing re-picks the default region
     * from that company, unless the user has already chosen regions.
     */
    fun selectCompany(companyId: Int) {
        if (companyId <= 0) return
        val changed = _state.value.companyId != companyId
        _state.update { it.copy(companyId = companyId) }
        if (changed && editInfoId <= 0 && !regionTouched) {
            val companies = _state.value.companies
            viewModelScope.launch {
                refreshDefaultRegion(companies, fallbackToLocation = false)
            }
        }
    }

    /**
     * Walks the category tree depth-first and returns only leaves, each with its full path, in
     * tree order; parents without a leaf below them give nothing.
     */
    fun flattenLeaves(categories: List<CategoryNode> = _state.value.categories): List<Pair<Int, String>> {
        val result = mutableListOf<Pair<Int, String>>()
        fun walk(nodes: List<CategoryNode>, prefix: String) {
            for (node in nodes) {
                // e.g. leaf B under root A yields (B's id, "A / B"), while a childless root yields
                // just its own name.
                val name = if (prefix.isBlank()) node.category_name else "$prefix / ${node.category_name}"
                if (node.children.isEmpty()) {
                    result.add(node.category_id to name)
                } else {
                    walk(node.children, name)
                }
            }
        }
        walk(categories, "")
        return result
    }
}
