/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush SDK, not served by any package
 * registry). There is no push server here, so nothing is ever pushed. It keeps the registration
 * state the app sets and reads: init, while data collection is granted (JCollectionAuth), gives
 * this process a registration ID, kept as long as the process runs (the app starts the SDK once
 * per process); before that the ID is "", as the real SDK answers before it has registered.
 */
package cn.jpush.android.api

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth
import java.util.UUID

object JPushInterface {
    @Volatile
    private var debugMode = false

    @Volatile
    private var registrationId = ""

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    @Synchronized
    fun init(context: Context) {
        if (!JCollectionAuth.isAuth()) return
        // The real ID is a hex string handed out by the push server.
        if (registrationId.isEmpty()) registrationId = UUID.randomUUID().toString().replace("-", "").take(19)
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String? = registrationId
}
