/*
 * Stand-in for QQ connect's com.tencent.tauth.UiError (Tencent open-platform SDK, not served by any
 * package registry): the error a login reports to its IUiListener.
 */
package com.tencent.tauth

class UiError(
    @JvmField var errorCode: Int,
    @JvmField var errorMessage: String?,
    @JvmField var errorDetail: String?,
)
