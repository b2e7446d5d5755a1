/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.OnLoginPhoneListener (not served by
 * any package registry): the masked-phone callbacks.
 */
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.model.LoginPhoneInfo

interface OnLoginPhoneListener {
    fun onGetLoginPhone(info: LoginPhoneInfo?)

    fun onGetFailed(msg: String?)
}
