package com.telrelia.app.ui.home

/** 首页列表区域状态 */
internal enum class HomeFeedBodyPhase { Error, Empty, Content }
