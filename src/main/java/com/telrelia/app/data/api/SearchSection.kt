/*
 * Generic, non-serializable list of results paired with a sinceId paging cursor, both empty by
 * default.
 */
package com.telrelia.app.data.api

data class SearchSection<T>(val items: List<T> = emptyList(), val sinceId: String = "")
