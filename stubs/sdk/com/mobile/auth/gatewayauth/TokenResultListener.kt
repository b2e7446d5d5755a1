/*
 * Stand-in for Alibaba number auth's com.mobile.auth.gatewayauth.TokenResultListener (the one-click
 * login SDK, shipped only from Alibaba's console, not by any package registry). Results are the
 * SDK's JSON strings: {"code": "...", "msg": "...", "token": "..."}.
 */
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(p0: String?)

    fun onTokenFailed(p0: String?)
}
