/*
 * Runs as a foreground service that only shows an ongoing, low-priority upload notification and
 * does no transfer work itself. Binding always returns null. MediaUploadKeepAlive starts and stops
 * it. onStartCommand builds the notification, creating the channel first, and then promotes the
 * service to the foreground.
 */
package com.telrelia.app.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telrelia.app.R

/**
 * 有媒体正在上传时显示前台通知，保持后台传输。
 */
class MediaUploadForegroundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification()
        // From Android Q the three-argument startForeground declares the data-sync type, and older
        // releases have only the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
        // START_STICKY asks the system to recreate the service after its process is killed, and
        // the new onStartCommand posts the notification again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        ensureChannel(this)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("正在上传")
            .setContentText("媒体文件上传中，请稍候")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "zhs_media_upload"
        private const val CHANNEL_NAME = "媒体上传"
        private const val NOTIFICATION_ID = 71001

        /**
         * Called before startForegroundService as well, so the channel exists before the service
         * posts. Creating a channel with an existing ID is accepted, so repeat calls are harmless.
         * Below Android O nothing is done.
         */
        fun ensureChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java) ?: return
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "上传图片/视频时保持后台传输"
                    setShowBadge(false)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }
}
