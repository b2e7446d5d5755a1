/*
 * Stand-in for JPush's cn.jpush.android.api.NotificationMessage (JPush SDK, not served by any
 * package registry): the fields of a notification the receiver reads.
 */
package cn.jpush.android.api

import android.os.Bundle

class NotificationMessage {
    @JvmField var msgId: String? = null
    @JvmField var notificationId: Int = 0
    @JvmField var notificationTitle: String? = null
    @JvmField var notificationContent: String? = null
    @JvmField var notificationExtras: String? = null
    @JvmField var attrs: Bundle? = null
}
