/*
 * Filter options for the user's published items: All has a null status, and the others map to
 * status codes 1, 0 and -1.
 */
package com.telrelia.app.ui.mine

enum class MyPublishFilter(val label: String, val status: Int?) {
    All("全部", null),
    Passed("审核通过", 1),
    Pending("审核中", 0),
    Rejected("未通过", -1)
}
