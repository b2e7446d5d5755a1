/*
 * Rebuilds the form's selected regions from an edit detail's city codes and names, then stores the
 * regions and a label.
 */
package com.telrelia.app.ui.publish

import com.telrelia.app.data.api.PublishInfoEditDetail
import kotlinx.coroutines.flow.update

internal suspend fun PublishFormViewModel.applyEditDetailRegions(detail: PublishInfoEditDetail) {
    // Non-positive and duplicate codes are dropped, and at most ten are kept.
    val codes = detail.city_codes.filter { it > 0 }.distinct().take(10)
    if (codes.isEmpty()) return
    val names = detail.city_names.map { it.trim() }
    // Names pair with each code by its first index in the original list. A missing name becomes
    // empty, and a code whose lookup throws is skipped.
    val resolved = codes.mapNotNull { code ->
        val name = names.getOrElse(detail.city_codes.indexOf(code)) { "" }
        runCatching { resolveRegionByCode(code, name) }.getOrNull()
    }
    // If nothing resolves, only a count label is set, for example 已选3个地区 for three codes.
    if (resolved.isEmpty()) {
        _state.update {
            it.copy(regionsLabel = "已选${codes.size}个地区")
        }
        return
    }
    _state.update {
        it.copy(regions = resolved, regionsLabel = formatRegionsLabel(resolved))
    }
}
