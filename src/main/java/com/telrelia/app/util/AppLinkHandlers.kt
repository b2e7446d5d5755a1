/*
 * The screen callbacks AppLinkRouter routes a link to, in constructor order. Info, company and web
 * view are always handled; the others are optional, and a link whose handler is null is dropped.
 */
package com.telrelia.app.util

class AppLinkHandlers(
    val onOpenInfo: (Int) -> Unit,
    val onOpenCompany: (Int) -> Unit,
    val onOpenWebView: (url: String, title: String) -> Unit,
    val onOpenFeedback: ((Long) -> Unit)? = null,
    val onOpenOrder: ((Long) -> Unit)? = null,
    val onOpenRefundDetail: ((orderNo: Long, refundId: Long) -> Unit)? = null,
    val onOpenPublish: (() -> Unit)? = null,
    val onOpenProtocol: ((Int) -> Unit)? = null,
    val onOpenCustomerService: (() -> Unit)? = null,
)
