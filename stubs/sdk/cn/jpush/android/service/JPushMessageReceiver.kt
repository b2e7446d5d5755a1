/*
 * Stand-in for JPush's cn.jpush.android.service.JPushMessageReceiver (JPush SDK, not served by any
 * package registry). The real SDK delivers its events to this receiver as broadcasts; here no push
 * server sends any, but a broadcast in the SDK's form is still turned into the same callbacks:
 * registration, notification arrived (after posting the app's own notification, when it builds
 * one) and notification opened.
 */
package cn.jpush.android.service

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            ACTION_REGISTRATION_ID -> onRegister(context, intent.getStringExtra("cn.jpush.android.REGISTRATION_ID"))
            ACTION_NOTIFICATION_RECEIVED -> {
                val message = message(intent)
                getNotification(context, message)?.let { notification ->
                    context.getSystemService(NotificationManager::class.java)?.notify(message.notificationId, notification)
                }
                onNotifyMessageArrived(context, message)
            }
            ACTION_NOTIFICATION_OPENED -> onNotifyMessageOpened(context, message(intent))
        }
    }

    abstract fun onRegister(context: Context, registrationId: String?)

    abstract fun onNotifyMessageArrived(context: Context, message: NotificationMessage?)

    abstract fun getNotification(context: Context, message: NotificationMessage?): Notification?

    abstract fun onNotifyMessageOpened(context: Context, message: NotificationMessage?)

    private fun message(intent: Intent) = NotificationMessage().apply {
        msgId = intent.getStringExtra("cn.jpush.android.MSG_ID")
        notificationId = intent.getIntExtra("cn.jpush.android.NOTIFICATION_ID", 0)
        notificationTitle = intent.getStringExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
        notificationContent = intent.getStringExtra("cn.jpush.android.ALERT")
        notificationExtras = intent.getStringExtra("cn.jpush.android.EXTRA")
    }

    private companion object {
        const val ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION"
        const val ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED"
        const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    }
}
