/*
 * Creates the message channel, builds and posts message notifications whose tap reopens
 * MainActivity, and turns push payloads into Intent or Bundle extras that the reader methods
 * decode. Every notification draws its id from the shared notifyId counter and reuses the cached
 * launcher-icon bitmap. Writers default open_messages to true, and shouldOpenFromNotification
 * accepts it either as a Boolean or as the string "true" or "1". Ids and targets are read
 * tolerantly, whether they arrive as Long, String or another type.
 */
package com.telrelia.app.util

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.telrelia.app.MainActivity
import com.telrelia.app.R
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

object AppNotificationHelper {

    const val CHANNEL_ID = "zhs_messages"
    private const val CHANNEL_NAME = "消息通知"
    const val EXTRA_OPEN_MESSAGES = "open_messages"
    const val EXTRA_DEEP_LINK = "deep_link"
    const val EXTRA_OPEN_TARGET = "open_target"
    const val EXTRA_CONVERSATION_ID = "conversation_id"
    const val EXTRA_INVITE_ID = "invite_id"

    /**
     * Shared across threads. incrementAndGet makes the first id 1001 and gives each notification a
     * distinct id and PendingIntent request code.
     */
    private val notifyId = AtomicInteger(1000)
    /**
     * Volatile so a bitmap loaded on one thread is seen by others. Concurrent first calls may each
     * load one, and the last write is kept.
     */
    @Volatile
    private var cachedLeftIcon: Bitmap? = null

    private const val LeftIconPx = 192

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "审核与系统消息"
        }
        // Recreating an existing channel id keeps the user's channel settings, so this can run
        // before every build.
        manager.createNotificationChannel(channel)
    }

    fun canPost(context: Context): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so the enabled check
        // alone decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** 应用图标位图（带缓存），用作通知左侧主视觉。 */
    fun leftIconBitmap(context: Context): Bitmap {
        // A recycled cached bitmap is not returned; it is reloaded at LeftIconPx.
        cachedLeftIcon?.takeIf { !it.isRecycled }?.let { return it }
        val bitmap = loadAppIconBitmap(context.applicationContext, LeftIconPx)
        cachedLeftIcon = bitmap
        return bitmap
    }

    /**
     * When notificationId is omitted, a fresh counter value is used, and that same value serves as
     * the PendingIntent request code.
     */
    fun buildMessageNotification(
        context: Context,
        title: String,
        body: String,
        notificationId: Int = notifyId.incrementAndGet(),
        deepLinkPath: String? = null,
        extras: Bundle? = null,
    ): Notification {
        ensureChannel(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_MESSAGES, true)
            deepLinkPath?.let { putExtra(EXTRA_DEEP_LINK, it) }
            // Caller extras are applied after the defaults, so an open_messages or deep_link key
            // in them replaces the value set above.
            if (extras != null) {
                putExtras(extras)
            }
            applyOpenTargetDefaults(this)
        }
        // The id doubles as request code so each notification keeps its own extras.
        // FLAG_UPDATE_CURRENT refreshes extras when an id is reused, and FLAG_IMMUTABLE is
        // required from API 31.
        val pending = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val leftIcon = leftIconBitmap(context)
        val collapsed = buildRemoteViews(
            context = context,
            layoutId = R.layout.notification_message,
            title = title,
            body = body,
            icon = leftIcon,
        )
        val expanded = buildRemoteViews(
            context = context,
            layoutId = R.layout.notification_message_big,
            title = title,
            body = body,
            icon = leftIcon,
        )
        // Plain title and body are also set so the system has text where the custom layouts are
        // not shown. PRIORITY_HIGH and DEFAULT_ALL only apply below API 26, where no channel
        // governs them.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xFF11B658.toInt())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
    }

    fun showMessage(
        context: Context,
        title: String,
        body: String,
        deepLinkPath: String? = null,
    ) {
        // Silently skips posting when notifications are disabled or not permitted.
        if (!canPost(context)) return
        val id = notifyId.incrementAndGet()
        val notification = buildMessageNotification(
            context = context,
            title = title,
            body = body,
            notificationId = id,
            deepLinkPath = deepLinkPath,
        )
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    /** 将极光 attrs 与 extras JSON 写入 Intent。 */
    fun putJpushExtras(intent: Intent, extrasJson: String?, attrs: Bundle? = null) {
        // String, Int, Long and Boolean values keep their types. Nulls are skipped, and any other
        // value is stored as its toString text.
        attrs?.keySet()?.forEach { key ->
            when (val value = attrs.get(key)) {
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                null -> Unit
                else -> intent.putExtra(key, value.toString())
            }
        }
        // JSON extras go in after attrs as strings, so on a shared key the JSON value wins. For
        // example, attrs conversation_id 5L plus JSON {"conversation_id":"7"} leaves the string
        // "7".
        parseExtrasJson(extrasJson).forEach { (key, value) ->
            intent.putExtra(key, value)
        }
        applyOpenTargetDefaults(intent)
    }

    /** 由极光 attrs 与 extras JSON 构建 Bundle，缺省时带上 open_messages。 */
    fun extrasBundleFromJpush(extrasJson: String?, attrs: Bundle? = null): Bundle =
        Bundle().apply {
            attrs?.let { putAll(it) }
            parseExtrasJson(extrasJson).forEach { (key, value) -> putString(key, value) }
            // open_messages is stored as a string here, which shouldOpenFromNotification accepts.
            if (!containsKey(EXTRA_OPEN_MESSAGES)) putString(EXTRA_OPEN_MESSAGES, "true")
        }

    fun conversationIdFromIntent(intent: Intent): Long {
        // getLongExtra returns 0 when the extra is missing or is not a Long. String or Int ids
        // then fall through to the text parse, so " 42 " gives 42 and "abc" gives 0.
        val fromExtras = intent.getLongExtra(EXTRA_CONVERSATION_ID, 0L)
        if (fromExtras > 0L) return fromExtras
        val raw = intent.getStringExtra(EXTRA_CONVERSATION_ID)
            ?: intent.extras?.get(EXTRA_CONVERSATION_ID)?.toString()
            ?: return 0L
        return raw.trim().toLongOrNull() ?: 0L
    }

    /**
     * A missing target gives "". The value is trimmed and lowercased, so " Chat " compares as
     * "chat".
     */
    fun openTargetFromIntent(intent: Intent): String =
        (intent.getStringExtra(EXTRA_OPEN_TARGET)
            ?: intent.extras?.get(EXTRA_OPEN_TARGET)?.toString()
            ?: "")
            .trim()
            .lowercase()

    fun inviteIdFromIntent(intent: Intent): Long {
        val fromExtras = intent.getLongExtra(EXTRA_INVITE_ID, 0L)
        if (fromExtras > 0L) return fromExtras
        val raw = intent.getStringExtra(EXTRA_INVITE_ID)
            ?: intent.extras?.get(EXTRA_INVITE_ID)?.toString()
            ?: return 0L
        return raw.trim().toLongOrNull() ?: 0L
    }

    fun shouldOpenFromNotification(intent: Intent): Boolean {
        // Checks run in this order: Boolean true, then the string "true" (any case) or "1", then
        // any non-blank open target, then a positive conversation id.
        if (intent.getBooleanExtra(EXTRA_OPEN_MESSAGES, false)) return true
        val flag = intent.getStringExtra(EXTRA_OPEN_MESSAGES)
            ?: intent.extras?.get(EXTRA_OPEN_MESSAGES)?.toString()
        if (flag.equals("true", ignoreCase = true) || flag == "1") return true
        if (openTargetFromIntent(intent).isNotBlank()) return true
        return conversationIdFromIntent(intent) > 0L
    }

    private fun applyOpenTargetDefaults(intent: Intent) {
        // Adds the Boolean flag only when the key is absent, so an explicit false or string value
        // is kept.
        if (!intent.hasExtra(EXTRA_OPEN_MESSAGES)) {
            intent.putExtra(EXTRA_OPEN_MESSAGES, true)
        }
    }

    private fun parseExtrasJson(raw: String?): Map<String, String> {
        val text = raw?.trim().orEmpty()
        // Null, empty or "{}" text skips parsing, and malformed JSON also yields an empty map
        // through runCatching.
        if (text.isEmpty() || text == "{}") return emptyMap()
        return runCatching {
            val json = JSONObject(text)
            buildMap {
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = json.opt(key) ?: continue
                    // Numbers and nested objects become their text, so 12 becomes "12".
                    put(key, value.toString())
                }
            }
        }.getOrElse { emptyMap() }
    }

    private fun buildRemoteViews(
        context: Context,
        layoutId: Int,
        title: String,
        body: String,
        icon: Bitmap,
    ): RemoteViews =
        RemoteViews(context.packageName, layoutId).apply {
            // Both layouts must define notify_icon, notify_title and notify_body, since the same
            // ids are set on each.
            setImageViewBitmap(R.id.notify_icon, icon)
            setTextViewText(R.id.notify_title, title)
            setTextViewText(R.id.notify_body, body)
        }

    private fun loadAppIconBitmap(context: Context, sizePx: Int): Bitmap {
        // Falls back to the foreground drawable, and to a plain white square when neither
        // resolves.
        val drawable = ContextCompat.getDrawable(context, R.mipmap.ic_launcher)
            ?: ContextCompat.getDrawable(context, R.mipmap.ic_launcher_foreground)
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        if (drawable == null) {
            bitmap.eraseColor(Color.WHITE)
            return bitmap
        }
        val canvas = Canvas(bitmap)
        // The bounds fill the whole square, so the icon is scaled to LeftIconPx by LeftIconPx
        // whatever its intrinsic size.
        drawable.setBounds(0, 0, sizePx, sizePx)
        drawable.draw(canvas)
        return bitmap
    }
}
