/*
 * Integer codes for a complaint's target_type: information items versus orders.
 */
package com.telrelia.app.data.api

object ComplaintTargetType {
    const val INFORMATION = 0
    const val ORDER = 1
}
