/*
 * Routes a link string to the matching screen callback in AppLinkHandlers. ContentDeepLinks chips
 * are tried first, then DeepLinks targets. Only when neither recognises the text does openFallback
 * send web URLs to the in-app web view or hand other schemes to the system. Optional handlers are
 * nullable, so a matched link with no handler is dropped rather than passed further down.
 */
package com.telrelia.app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object AppLinkRouter {

    fun open(
        url: String,
        handlers: AppLinkHandlers,
        context: Context? = null,
        webViewTitle: String = "",
    ) {
        val trimmed = url.trim()
        // Blank or whitespace-only input does nothing. Trimming first also lets padded links
        // match.
        if (trimmed.isBlank()) return
        val chip = ContentDeepLinks.firstLink(trimmed)
        if (chip != null) {
            when (chip.type) {
                "info" ->
                    chip.id.toIntOrNull()?.let {
                        handlers.onOpenInfo(it)
                        return
                    }
                "company" ->
                    chip.id.toIntOrNull()?.let {
                        handlers.onOpenCompany(it)
                        return
                    }
                "order" -> {
                    // Order ids must parse as a positive Long, so "0", "-3" or "abc" open nothing.
                    val orderId = chip.id.toLongOrNull()?.takeIf { it > 0 }
                    if (orderId != null) {
                        handlers.onOpenOrder?.invoke(orderId)
                        return
                    }
                }
                "refund" -> {
                    // A refund id carries both an order id and a refund id. The refund detail
                    // handler wins, and without it the order screen for that refund's order opens
                    // instead.
                    ContentDeepLinks.parseRefundLinkId(chip.id)?.let { (orderId, refundId) ->
                        when {
                            handlers.onOpenRefundDetail != null -> {
                                handlers.onOpenRefundDetail.invoke(orderId, refundId)
                                return
                            }
                            handlers.onOpenOrder != null -> {
                                handlers.onOpenOrder.invoke(orderId)
                                return
                            }
                        }
                    }
                }
                "feedback" ->
                    chip.id.toLongOrNull()?.let {
                        if (handlers.onOpenFeedback != null) {
                            handlers.onOpenFeedback.invoke(it)
                            return
                        }
                    }
                "customer_service" -> {
                    if (handlers.onOpenCustomerService != null) {
                        handlers.onOpenCustomerService.invoke()
                        return
                    }
                }
                "protocol" -> {
                    val protocolId = chip.id.toIntOrNull()
                    if (protocolId != null && handlers.onOpenProtocol != null) {
                        handlers.onOpenProtocol.invoke(protocolId)
                        return
                    }
                }
                "publish" -> {
                    if (handlers.onOpenPublish != null) {
                        handlers.onOpenPublish.invoke()
                        return
                    }
                }
            }
            // Any recognised chip stops here, even when its id failed to parse or its handler is
            // null. Such links never reach DeepLinks or the fallback.
            return
        }
        when (val tgt = DeepLinks.parseLink(trimmed)) {
            is DeepLinkTarget.Info -> handlers.onOpenInfo(tgt.infoId)
            is DeepLinkTarget.Company -> handlers.onOpenCompany(tgt.companyId)
            is DeepLinkTarget.Order -> {
                val open = handlers.onOpenOrder
                if (open != null) {
                    open(tgt.orderNo)
                }
            }
            DeepLinkTarget.Publish -> {
                val open = handlers.onOpenPublish
                if (open != null) {
                    open()
                }
            }
            is DeepLinkTarget.Protocol -> {
                val open = handlers.onOpenProtocol
                if (open != null) {
                    open(tgt.protocolId)
                }
            }
            DeepLinkTarget.CustomerService -> {
                val open = handlers.onOpenCustomerService
                if (open != null) {
                    open()
                }
            }
            // Only text DeepLinks cannot classify reaches the fallback. A recognised target with a
            // null handler is ignored.
            null -> openFallback(trimmed, handlers, context, webViewTitle)
        }
    }

    private fun openFallback(
        url: String,
        handlers: AppLinkHandlers,
        context: Context?,
        webViewTitle: String,
    ) {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            handlers.onOpenWebView(url, webViewTitle)
            return
        }
        // NEW_TASK lets a non-Activity context start the viewer. With a null context, non-web
        // links are dropped.
        context?.let {
            try {
                it.startActivity(
                    Intent(Intent.ACTION_VIEW, uri).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    },
                )
            } catch (e: ActivityNotFoundException) {
                // No installed app handles this link, so it is dropped.
            }
        }
    }
}
