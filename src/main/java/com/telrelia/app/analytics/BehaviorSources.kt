/*
 * Lowercase string constants naming the screen or entry point an action came from. Sub-origins
 * extend a base name with a suffix, so related origins share a prefix, for example HOME_HOT under
 * HOME and SEARCH_HISTORY under SEARCH.
 */
package com.telrelia.app.analytics

object BehaviorSources {
    const val HOME = "home"
    const val HOME_HOT = "home_hot"
    const val HOME_COMPANY = "home_company"
    const val LOCATION = "location"
    const val LOCATION_LOCAL = "location_local"
    const val LOCATION_COMPANY = "location_company"
    const val LOCATION_RECOMMEND = "location_recommend"
    const val MINE = "mine"
    const val DETAIL = "detail"
    const val QUOTE = "quote"
    const val SEARCH = "search"
    const val SEARCH_INPUT = "search_input"
    const val SEARCH_HOT = "search_hot"
    const val SEARCH_HISTORY = "search_history"
    const val MY_PUBLISH = "my_publish"
    const val MESSAGE = "message"
    const val COMPANY = "company"
    const val FAVORITES = "favorites"
    const val BROWSE_HISTORY = "browse_history"
    const val MINE_RECOMMEND = "mine_recommend"
    const val DEEP_LINK = "deep_link"
}
