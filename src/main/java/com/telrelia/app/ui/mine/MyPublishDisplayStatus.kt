package com.telrelia.app.ui.mine

// 「我的发布」条目在页面上展示的状态文字与样式类别。
internal data class MyPublishDisplayStatus(
    val text: String,
    val kind: MyPublishStatusKind,
)
