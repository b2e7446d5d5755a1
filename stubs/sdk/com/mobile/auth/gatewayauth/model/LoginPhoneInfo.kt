/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.model.LoginPhoneInfo (not served by
 * any package registry): a masked phone number and its carrier.
 */
package com.mobile.auth.gatewayauth.model

class LoginPhoneInfo(
    val phoneNumber: String?,
    val vendor: String?,
)
