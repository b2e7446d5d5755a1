/*
 * Keeps two lazily filled maps of LazyListState keyed by category id, one per mode, and a null id
 * is a key of its own.
 */
package com.telrelia.app.ui.home

import androidx.compose.foundation.lazy.LazyListState

/**
 * 首页列表滚动持有者：每个分类（含不同“全部”模式）独立一份。
 * 切换分类或保持切换返回时不会“带着上一列表的滚动位置”。
 */
class HomeFeedScrollStates {
    private val home = mutableMapOf<Int?, LazyListState>()
    private val recommend = mutableMapOf<Int?, LazyListState>()

    fun homeState(categoryId: Int?): LazyListState =
        home.getOrPut(categoryId) { LazyListState() }

    fun hotState(categoryId: Int?): LazyListState =
        recommend.getOrPut(categoryId) { LazyListState() }

    /**
     * The same id and mode always return the same instance, so scroll position survives
     * recomposition.
     */
    fun feedState(categoryId: Int?, hotMode: Boolean): LazyListState =
        if (hotMode) hotState(categoryId) else homeState(categoryId)
}
