/*
 * Backs the form for adding a new address or editing an existing one, chosen by whether the id is
 * positive. In edit mode, construction starts one load that fills the form from the repository's
 * list. The UI edits fields through the update methods or a map pick and observes the state flow.
 * save() validates the snapshot, sends create or update with a reusable idempotency key and
 * reports a Result without touching navigation.
 */
package com.telrelia.app.ui.address

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.api.UserAddressWriteBody
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.ui.location.enrichPickedLocation
import com.telrelia.app.ui.location.parseRegionFromAddress
import com.telrelia.app.ui.location.PickedLocation
import com.telrelia.app.ui.location.stripCompanyRegionPrefix
import com.telrelia.app.util.createClientRequestId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 地址新增 / 编辑的表单 ViewModel。 */
class AddressEditViewModel(
    private val addressId: Long, // >0 = 编辑，0 = 新增
    private val repo: AddressRepository = AddressRepository()
) : ViewModel() {

    /** true = 编辑已有地址，false = 新增 */
    val editing: Boolean = addressId > 0

    /**
     * Loading starts true only when editing, because init starts the fetch right away; add mode
     * shows an empty form with no spinner.
     */
    private val _state = MutableStateFlow(AddressEditUiState(loading = editing))
    val state: StateFlow<AddressEditUiState> = _state.asStateFlow()

    /** 本会话内保存操作的幂等键：一次表单提交多次重试复用同一键，
     *  保存成功后清空，下次保存生成新键。 */
    private var idempotencyKey: String? = null

    /**
     * The elvis creates and stores the key in one step, so every call until a successful save
     * returns the same value.
     */
    private fun sessionIdempotencyKey(): String =
        idempotencyKey ?: createClientRequestId().also { idempotencyKey = it }

    init {
        if (editing) loadOnce()
    }

    /** 编辑模式：拉一次列表，按 id 找到该地址回填表单。 */
    private fun loadOnce() {
        viewModelScope.launch {
            // No single-item fetch is used: the whole list is pulled and searched by id. A missing
            // id still clears loading and sets an error so the form leaves its spinner.
            runCatching { repo.list() }.fold(
                onSuccess = { list ->
                    val item = list.firstOrNull { it.address_id == addressId }
                    if (item == null) {
                        _state.update { it.copy(loading = false, error = "地址不存在") }
                    } else {
                        _state.update {
                            it.copy(
                                loading = false,
                                receiverName = item.name,
                                phone = item.phone,
                                province = item.province,
                                city = item.city,
                                district = item.district,
                                detailAddress = item.detail,
                                latitude = item.latitude,
                                longitude = item.longitude,
                                isDefault = item.is_default
                            )
                        }
                    }
                },
                onFailure = { e ->
                    _state.update { it.copy(loading = false, error = repo.friendlyError(e, "加载失败")) }
                }
            )
        }
    }

    fun updateName(value: String) {
        // take(32) truncates rather than rejects, so pasted long text is silently cut to 32
        // characters.
        _state.update { it.copy(receiverName = value.take(32)) }
    }

    fun updatePhone(value: String) {
        // Non-digits are dropped before the length cap, e.g. "138-0013-8000" becomes "13800138000"
        // instead of being cut at the dashes.
        _state.update { it.copy(phone = value.filter(Char::isDigit).take(11)) }
    }

    fun updateDetail(value: String) {
        _state.update { it.copy(detailAddress = value.take(256)) }
    }

    fun updateDefault(value: Boolean) {
        _state.update { it.copy(isDefault = value) }
    }

    /** 用地图选点回填省市区 + 详情位置（纬度经度随保存一并提交）。 */
    fun applyPickedLocation(picked: PickedLocation) {
        val enriched = enrichPickedLocation(picked)
        var province = enriched.province
        var city = enriched.city
        var district = enriched.district
        // 选点未带省市时，从地址文本再解析一次省市区。
        if (province.isBlank() && city.isBlank()) {
            val parsed = parseRegionFromAddress(enriched.address)
            province = parsed.province
            city = parsed.city
            district = parsed.district
        }
        val fullAddress = enriched.address.trim()
        val detail = stripCompanyRegionPrefix(fullAddress, province, city, district)
        // 去掉省市区前缀后详情为空时兜底用完整地址，避免留白。
        _state.update {
            it.copy(
                province = province,
                city = city,
                district = district,
                detailAddress = detail.ifBlank { fullAddress },
                latitude = enriched.latitude,
                longitude = enriched.longitude
            )
        }
    }

    /** 表单校验通过后提交保存（新增或编辑）。成功后返回保存后的地址。 */
    suspend fun save(): Result<UserAddressData> {
        // Validation reads one snapshot, so edits made while this runs are not included in the
        // request.
        val s = _state.value
        val name = s.receiverName.trim()
        val phone = s.phone.trim()
        val detail = s.detailAddress.trim()

        if (name.isEmpty()) return Result.failure(IllegalArgumentException("请填写真实姓名"))
        // Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9; "12345678901"
        // fails on its second digit.
        if (!phone.matches(Regex("^1[3-9]\\d{9}$"))) {
            return Result.failure(IllegalArgumentException("请填写正确的手机号"))
        }
        // 非地图选点、直接输入的地址：从详细地址反解省市区，仍为空才报错。
        var province = s.province.trim()
        var city = s.city.trim()
        var district = s.district.trim()
        // Mirrors the map-pick fallback, but parses the typed detail text; a region with only a
        // district still counts as empty here.
        if (province.isEmpty() && city.isEmpty()) {
            val parsed = parseRegionFromAddress(detail)
            province = parsed.province
            city = parsed.city
            district = parsed.district
        }
        if (province.isEmpty() && city.isEmpty()) {
            return Result.failure(IllegalArgumentException("请选择所在地区"))
        }
        if (detail.isEmpty()) return Result.failure(IllegalArgumentException("请填写详细地址"))
        // This check comes after field validation, so a second tap during a save still gets field
        // errors first and never sends a duplicate request.
        if (s.saving) return Result.failure(IllegalStateException(""))

        // Saving is cleared again after the call whatever the outcome, since runCatching catches
        // the repository exception.
        _state.update { it.copy(saving = true) }
        val body = UserAddressWriteBody(
            name = name,
            phone = phone,
            province = province,
            city = city,
            district = district,
            detail = detail,
            is_default = s.isDefault,
            latitude = s.latitude,
            longitude = s.longitude
        )
        val result = runCatching {
            // The key is taken inside runCatching and reused by both create and update, so a
            // failed attempt leaves it set for the retry.
            val idemKey = sessionIdempotencyKey()
            if (editing) repo.update(addressId, body, idemKey) else repo.create(body, idemKey)
        }
        _state.update { it.copy(saving = false) }
        // 成功保存后清空幂等键，下次保存生成新键；失败保留键供重试复用。
        return result.fold(
            onSuccess = {
                idempotencyKey = null
                Result.success(it)
            },
            onFailure = { e ->
                Result.failure(IllegalStateException(repo.friendlyError(e, "保存失败")))
            }
        )
    }

    /** 删除该地址。 */
    suspend fun delete(): Result<Unit> {
        // Uses the constructor id unchanged, with failures mapped the same way as in save.
        return runCatching { repo.delete(addressId) }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { e ->
                Result.failure(IllegalStateException(repo.friendlyError(e, "删除失败")))
            }
        )
    }

    /**
     * Only the id is passed through; the repository falls back to the constructor default.
     */
    class Factory(private val addressId: Long) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return AddressEditViewModel(addressId) as T
        }
    }
}
