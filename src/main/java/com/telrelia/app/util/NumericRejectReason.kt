/*
 * Three bare constants with no data or behavior, used as rejection tags.
 */
package com.telrelia.app.util

enum class NumericRejectReason {
    FRAC_MAX,
    OVERFLOW,
    INVALID,
}
