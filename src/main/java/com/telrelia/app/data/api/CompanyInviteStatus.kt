/*
 * Integer codes for the states a company invite can be in; they start at zero and are consecutive.
 */
package com.telrelia.app.data.api

object CompanyInviteStatus {
    const val PENDING = 0
    const val ACCEPTED = 1
    const val REJECTED = 2
    const val CANCELLED = 3
}
