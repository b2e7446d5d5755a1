/*
 * Stand-in for JPush's cn.jpush.android.api.JPushInterface (JPush SDK, not served by any package
 * registry). There is no push server here, so nothing is ever pushed. It keeps the registration
 * state the app sets and reads: init, while data collection is granted (JCollectionAuth), gives
 * this install a registration ID, kept in the app's preferences; before that the ID is "", as the
 * real SDK answers before it has registered.
 */
package cn.jpush.android.api

import android.content.Context
import android.content.SharedPreferences
import cn.jiguang.api.utils.JCollectionAuth
import java.util.UUID

object JPushInterface {
    private const val PREFS = "jpush_stand_in"
    private const val KEY_RID = "registration_id"

    @Volatile
    private var debugMode = false

    @JvmStatic
    fun setDebugMode(debug: Boolean) {
        debugMode = debug
    }

    @JvmStatic
    fun init(context: Context) {
        if (!JCollectionAuth.isAuth()) return
        val prefs = prefs(context)
        if (prefs.getString(KEY_RID, "").isNullOrEmpty()) {
            // The real ID is a hex string handed out by the push server.
            val rid = UUID.randomUUID().toString().replace("-", "").take(19)
            prefs.edit().putString(KEY_RID, rid).apply()
        }
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String? = prefs(context).getString(KEY_RID, "")

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
