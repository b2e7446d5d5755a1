/*
 * Backs a two-level region picker with Compose state: provinces load from the repository with a
 * null parent code, picking one loads its children as cities, and a trimmed query fills search
 * results. currentRegions shows search results while searching, else cities when any exist, else
 * provinces, and loading and error are shared by all three loads.
 */
package com.telrelia.app.ui.location

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telrelia.app.data.api.RegionItem
import com.telrelia.app.data.repository.OrderRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RegionPickerViewModel : ViewModel() {
    private val repo = OrderRepository()
    private var searchJob: Job? = null

    var provinces by mutableStateOf<List<RegionItem>>(emptyList())
        private set
    var cities by mutableStateOf<List<RegionItem>>(emptyList())
        private set
    var searchResults by mutableStateOf<List<RegionItem>>(emptyList())
        private set
    /**
     * Publicly settable, unlike the other state, so the screen can leave search mode itself.
     */
    var isSearching by mutableStateOf(false)
    var selectedProvinceName by mutableStateOf<String?>(null)
        private set
    var selectedProvinceCode by mutableStateOf<Long?>(null)
        private set

    val currentRegions: List<RegionItem>
        get() = when {
            isSearching -> searchResults
            cities.isNotEmpty() -> cities
            else -> provinces
        }
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun loadProvinces() {
        viewModelScope.launch {
            loading = true
            error = null
            try {
                provinces = repo.getRegionList(null)
            } catch (e: Exception) {
                error = e.message ?: "加载失败"
            } finally {
                loading = false
            }
        }
    }

    /**
     * Unlike the other loaders this suspends in the caller's scope and rethrows failures after
     * recording the error and clearing cities, so the caller must catch them.
     */
    suspend fun loadCities(province: RegionItem) {
        loading = true
        error = null
        selectedProvinceName = province.name
        selectedProvinceCode = province.code
        try {
            val list = repo.getRegionList(province.code)
            // A province without sub-regions is offered as its own only choice
            cities = if (list.isEmpty()) listOf(province) else list
        } catch (e: Exception) {
            error = e.message ?: "加载失败"
            cities = emptyList()
            throw e
        } finally {
            loading = false
        }
    }

    /**
     * Leaves provinces untouched, so currentRegions falls back to the already loaded list without
     * a reload.
     */
    fun backToProvinces() {
        cities = emptyList()
        selectedProvinceName = null
        selectedProvinceCode = null
        error = null
        isSearching = false
        searchResults = emptyList()
    }

    fun searchRegions(name: String) {
        val q = name.trim()
        searchJob?.cancel()
        // A blank query leaves search mode at once, with no repository call, returning the view to
        // cities or provinces.
        if (q.isEmpty()) {
            isSearching = false
            searchResults = emptyList()
            return
        }
        searchJob = viewModelScope.launch {
            isSearching = true
            loading = true
            error = null
            try {
                searchResults = repo.searchRegion(q)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "搜索失败"
                searchResults = emptyList()
            } finally {
                loading = false
            }
        }
    }
}
