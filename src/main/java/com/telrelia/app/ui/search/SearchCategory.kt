/*
 * Defines the search categories, each pairing an optional backend type with a label and input
 * hint, and derives tab lists, grouped-section order and route-type mapping. A positive city code
 * drops Quote from every list.
 */
package com.telrelia.app.ui.search

import com.telrelia.app.ui.home.MainSection

enum class SearchCategory(
    val apiType: Int?,
    val label: String,
    val hint: String,
) {
    All(null, "搜全部", "搜索"),
    SupplyDemand(1, "搜供求", "搜索供求信息"),
    Company(2, "搜企业", "搜索企业"),

    /** 无城市筛选可见；有筛选时对接口仍为全部(routeType 0)，仅客户端隐藏 */
    Quote(3, "搜行情", "搜索行情"),
    ;

    /**
     * All has no apiType, so it maps to route type 0, while the others map to 1 to 3.
     */
    val routeType: Int get() = apiType ?: 0

    val resultTabLabel: String
        get() = when (this) {
            All -> "全部"
            SupplyDemand -> "供求"
            Company -> "企业"
            Quote -> "行情"
        }

    companion object {
        /** 结果 Tab（含「全部」） */
        val resultTabs: List<SearchCategory> = listOf(All, SupplyDemand, Company, Quote)

        /** 「全部」结果页分组展示顺序（不含全部） */
        val allSectionOrder: List<SearchCategory> = listOf(SupplyDemand, Company, Quote)

        /** 有城市时不含行情 Tab */
        fun resultTabs(hasCity: Boolean): List<SearchCategory> =
            if (hasCity) listOf(All, SupplyDemand, Company) else resultTabs

        /**
         * Without a city, all four entries appear in declaration order.
         */
        fun entryCategories(hasCity: Boolean): List<SearchCategory> =
            if (hasCity) listOf(All, SupplyDemand, Company) else entries.toList()

        fun allSectionOrder(hasCity: Boolean): List<SearchCategory> =
            if (hasCity) listOf(SupplyDemand, Company) else allSectionOrder

        fun hasCityFilter(cityCode: Long?): Boolean =
            cityCode != null && cityCode > 0L

        fun coerceRouteType(routeType: Int, hasCity: Boolean): Int {
            val category = fromRouteType(routeType)
            // For example, routeType 3 with a city gives 0, and without a city it stays 3.
            return if (hasCity && category == Quote) All.routeType else category.routeType
        }

        /**
         * An unknown value such as 7 falls back to All.
         */
        fun fromRouteType(routeType: Int): SearchCategory =
            entries.find { it.routeType == routeType } ?: All

        fun fromMainSection(section: MainSection): SearchCategory =
            when (section) {
                MainSection.Company -> Company
                MainSection.Quote -> Quote
                else -> All
            }
    }
}
