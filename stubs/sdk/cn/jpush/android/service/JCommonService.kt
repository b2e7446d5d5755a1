/*
 * Stand-in for JCore's cn.jpush.android.service.JCommonService (JPush/JCore SDK, not served by any
 * package registry): the service the app subclasses and declares. With no push connection here it
 * offers no binding.
 */
package cn.jpush.android.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class JCommonService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
