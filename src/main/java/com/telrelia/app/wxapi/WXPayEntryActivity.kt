/*
 * The activity WeChat Pay starts to hand back a payment result (<package>.wxapi.WXPayEntryActivity).
 * It works exactly like WXEntryActivity, whose handling it inherits.
 */
package com.telrelia.app.wxapi

/** 微信支付回调入口。 */
class WXPayEntryActivity : WXEntryActivity()
