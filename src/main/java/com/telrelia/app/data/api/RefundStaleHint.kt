/*
 * Two-choice hint enum; declaration order makes Refresh ordinal 0, GoBack 1.
 */
package com.telrelia.app.data.api

enum class RefundStaleHint {
    Refresh,
    GoBack,
}
