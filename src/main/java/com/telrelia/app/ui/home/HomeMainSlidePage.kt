/*
 * Plain enum, so declaration order sets each page's ordinal, with Home at 0.
 */
package com.telrelia.app.ui.home

/** 首页滑动分页：首页 / 公司 / 行情 */
internal enum class HomeMainSlidePage {
    Home,
    Company,
    Quote,
}
