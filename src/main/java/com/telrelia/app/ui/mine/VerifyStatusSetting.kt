/*
 * Holds two optional integer statuses for kotlinx.serialization; fields missing from input default
 * to null.
 */
package com.telrelia.app.ui.mine

import kotlinx.serialization.Serializable

@Serializable
internal data class VerifyStatusSetting(

    val user_status:Int?=null,

    val company_status:Int?=null,
)
