/*
 * Three fixed outcomes for classifying a publish status, with ordinals 0, 1 and 2 in declaration
 * order.
 */
package com.telrelia.app.ui.mine

enum class MyPublishStatusKind {
    Ok,
    Pending,
    Bad
}
