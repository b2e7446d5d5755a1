/*
 * Opens the payment app's bill screen for an order's payment channel. open normalizes the channel
 * name and answers unsupported channels with a message. It hands alipay or wechat to a dedicated
 * method that walks a list of deep links. Each link goes through openUri, first pinned to the
 * app's package and then unpinned, with a launcher intent as the last resort. null means an app
 * was opened; any other return value is text for the user.
 */
package com.telrelia.app.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 账单收支页「跳转支付原路径」：
 * - 支付宝：alipays 进账单详情，失败再试不带账单号的链接，最后直接启动支付宝
 * - 微信：weixin://dl/transactions 进账单列表，失败再试钱包页
 */
object OrderPayBillHelper {

    private const val ALIPAY_PACKAGE = "com.eg.android.AlipayGphone"
    private const val WECHAT_PACKAGE = "com.tencent.mm"

    /**
     * @param channel 支付渠道（alipay/wechat/mock 等）
     * @param tradeNo 三方账单号；支付宝可据此直达账单详情
     * @return null 表示已拉起；否则为提示文案
     */
    fun open(
        context: Context,
        channel: String,
        tradeNo: String = "",
        paid: Boolean = true,
    ): String? {
        // The application context is never an Activity, which is why every intent here carries
        // NEW_TASK.
        val app = context.applicationContext
        // Aliases collapse to one name, e.g. " WX " becomes wechat; other values stay trimmed and
        // lowercased.
        val ch = channel.trim().lowercase().let {
            when (it) {
                "alipay", "ali", "alipay_app" -> "alipay"
                "wechat", "weixin", "wx" -> "wechat"
                "mock" -> "mock"
                else -> channel.trim().lowercase()
            }
        }
        if (ch != "alipay" && ch != "wechat") {
            return when {
                // paid only matters for channels without a bill app. An unpaid mock order reports
                // "not paid" rather than the mock message.
                !paid -> "该订单尚未支付"
                ch == "mock" -> "模拟支付没有第三方账单"
                else -> "暂无支付记录"
            }
        }
        return when (ch) {
            "alipay" -> openAlipayBill(app, tradeNo)
            else -> openWeChatBill(app)
        }
    }

    private fun openAlipayBill(context: Context, tradeNo: String): String? {
        if (!isPackageInstalled(context, ALIPAY_PACKAGE)) return "请先安装支付宝"
        val tn = tradeNo.trim()
        val candidates = buildList {
            // With a trade number, the detail link is tried under both the tradeNO and tradeNo
            // spellings before falling back to links without it.
            if (tn.isNotEmpty()) {
                add(
                    "alipays://platformapi/startapp?appId=20000003&actionType=toBillDetail" +
                        "&tradeNO=${Uri.encode(tn)}",
                )
                add(
                    "alipays://platformapi/startapp?appId=20000003&actionType=toBillDetail" +
                        "&tradeNo=${Uri.encode(tn)}",
                )
            }
            add("alipays://platformapi/startapp?appId=20000003")
            add("alipay://platformapi/startapp?appId=20000003")
        }
        for (uri in candidates) {
            // Pinning the package first keeps the link inside Alipay; the unpinned retry lets any
            // handler of the scheme take it.
            if (openUri(context, uri, ALIPAY_PACKAGE) || openUri(context, uri)) return null
        }
        return launchPackage(context, ALIPAY_PACKAGE)
    }

    private fun openWeChatBill(context: Context): String? {
        // WeChat counts as installed if either check succeeds, so one failing lookup alone does
        // not block.
        if (!WeChatAuthHelper.isWeChatInstalled(context) && !isPackageInstalled(context, WECHAT_PACKAGE)) {
            return "请先安装微信"
        }
        val candidates = listOf("weixin://dl/transactions", "weixin://dl/wallet")
        for (uri in candidates) {
            if (openUri(context, uri, WECHAT_PACKAGE) || openUri(context, uri)) return null
        }
        // When neither link opens, the result of WeChatAuthHelper.openWeChatApp is returned
        // unchanged.
        return WeChatAuthHelper.openWeChatApp(context)
    }

    private fun openUri(context: Context, uri: String, pkg: String? = null): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (!pkg.isNullOrBlank()) setPackage(pkg)
        }
        // Any throwable from startActivity counts as not opened.
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrElse { false }
    }

    private fun launchPackage(context: Context, pkg: String): String? {
        val intent = context.packageManager.getLaunchIntentForPackage(pkg)
            ?: return "请先安装支付宝"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching {
            context.startActivity(intent)
            null
        }.getOrElse { "无法打开支付宝" }
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return runCatching {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        }.getOrElse {
            // getPackageInfo throws when the package is not found, so the launcher-intent lookup
            // gives a second chance.
            context.packageManager.getLaunchIntentForPackage(pkg) != null
        }
    }
}
