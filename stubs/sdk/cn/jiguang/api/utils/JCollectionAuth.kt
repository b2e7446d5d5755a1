/*
 * Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth (JPush/JCore SDK, not served by any
 * package registry). Keeps the data-collection consent the app sets, per process; the JPush
 * stand-in only registers while it is granted.
 */
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
    @Volatile
    private var auth = true

    @JvmStatic
    fun setAuth(context: Context, enable: Boolean) {
        auth = enable
    }

    /** Read by the JPushInterface stand-in. */
    @JvmStatic
    fun isAuth(): Boolean = auth
}
