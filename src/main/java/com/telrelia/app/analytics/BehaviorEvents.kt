/*
 * String constants that name user-behavior event types. They fall into three groups: home, search
 * and navigation actions; the info feed, ads and login; and company, share, quote,
 * customer-service, deep-link and publish actions. Code refers to these constants rather than
 * literals, so changing a value changes the event name everywhere it is used.
 */
package com.telrelia.app.analytics

object BehaviorEvents {
    const val APP_LAUNCH = "app_launch"
    const val HOME_HOT_TOGGLE = "home_hot_toggle"
    const val HOME_CATEGORY_SELECT = "home_category_select"
    const val SEARCH_ENTRY = "search_entry"
    const val SEARCH_SUBMIT = "search_submit"
    const val SEARCH_RESULT_CLICK = "search_result_click"
    const val LOCATION = "location"
    const val MESSAGES = "messages"
    const val MINE = "mine"
    const val PUBLISH_ENTRY = "publish_entry"

    /**
     * Feed-level events: info items shown or clicked, type switches, ad clicks and login outcomes.
     */
    const val INFO_EXPOSE = "info_expose"
    const val INFO_CLICK = "info_click"
    const val INFO_TYPE_SWITCH = "info_type_switch"
    const val AD_CLICK = "ad_click"
    const val LOGIN_SKIP = "login_skip"
    const val LOGIN_RESULT = "login_result"

    /**
     * Company and detail-screen events: list filters, profile tabs, favorite, contact, share and
     * quote panels, and publish submission.
     */
    const val COMPANY_LIST_TYPE_SELECT = "company_list_type_select"
    const val COMPANY_LIST_REGION_SELECT = "company_list_region_select"
    const val COMPANY_CLICK = "company_click"
    const val COMPANY_PANEL_VIEW = "company_panel_view"
    const val COMPANY_PROFILE_TAB = "company_profile_tab"
    const val FAVORITE_CLICK = "favorite_click"
    const val CONTACT_CLICK = "contact_click"
    const val SHARE_SHEET_OPEN = "share_sheet_open"
    const val SHARE_SUBMIT = "share_submit"
    const val QUOTE_PANEL_VIEW = "quote_panel_view"
    const val QUOTE_HISTORY_OPEN = "quote_history_open"
    const val CUSTOMER_SERVICE_CLICK = "customer_service_click"
    const val DEEP_LINK_OPEN = "deep_link_open"
    const val PUBLISH_SUBMIT = "publish_submit"
}
