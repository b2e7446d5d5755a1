/*
 * Handles JPush callbacks. Registration IDs are passed to JPushHelper, and incoming pushes are
 * turned into the app's own notifications through AppNotificationHelper. Arrival events are only
 * logged, and a tap on a notification sends its extras and attributes to
 * JPushHelper.openFromNotification.
 */
package com.telrelia.app.jpush

import android.app.Notification
import android.content.Context
import android.util.Log
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.telrelia.app.R
import com.telrelia.app.util.AppNotificationHelper

/**
 * JPush 消息回调 / JPush message callbacks.
 */
class TelreliaJPushReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String?) {
        Log.i(Tag, "onRegister registrationId=$registrationId")
        JPushHelper.onRegistrationId(registrationId)
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage?) {
        Log.i(
            Tag,
            "onNotifyMessageArrived title=${message?.notificationTitle} content=${message?.notificationContent} " +
                "extras=${message?.notificationExtras} msgId=${message?.msgId} canPost=${AppNotificationHelper.canPost(context)}",
        )
    }

    /**
     * Returning null means this method builds no notification: this happens for a null message,
     * when posting is not allowed, or when both title and body end up blank.
     */
    override fun getNotification(context: Context, message: NotificationMessage?): Notification? {
        message ?: return null
        if (!AppNotificationHelper.canPost(context)) {
            Log.w(Tag, "getNotification skipped: notifications disabled or POST_NOTIFICATIONS denied")
            return null
        }
        // A blank or missing title is replaced by the app_name string.
        val title = message.notificationTitle?.trim().orEmpty()
            .ifBlank { context.getString(R.string.app_name) }
        val body = message.notificationContent?.trim().orEmpty()
        if (body.isBlank() && title.isBlank()) return null
        // A notificationId of zero is treated as unset, and the hash of msgId is used instead, so
        // the same msgId always maps to the same id.
        val notificationId = message.notificationId.takeIf { it != 0 }
            ?: message.msgId.hashCode()
        val extras = AppNotificationHelper.extrasBundleFromJpush(
            extrasJson = message.notificationExtras,
            attrs = message.attrs,
        )
        Log.i(Tag, "getNotification title=$title body=$body id=$notificationId extras=$extras")
        return AppNotificationHelper.buildMessageNotification(
            context = context.applicationContext,
            title = title,
            body = body.ifBlank { title },
            notificationId = notificationId,
            extras = extras,
        )
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage?) {
        Log.i(Tag, "onNotifyMessageOpened extras=${message?.notificationExtras}")
        // The message may be null here, and then null extras and attributes are passed on.
        JPushHelper.openFromNotification(
            context = context,
            extrasJson = message?.notificationExtras,
            attrs = message?.attrs,
        )
    }

    companion object {
        private const val Tag = "TelreliaJPush"
    }
}
