/*
 * Follows baseContext through wrapper contexts until it finds a ComponentActivity, or returns null
 * when the chain ends.
 */
package com.telrelia.app.util

import android.content.Context
import android.content.ContextWrapper
import androidx.activity.ComponentActivity

fun Context.findComponentActivity(): ComponentActivity? {
    return when (this) {
        is ComponentActivity -> this
        is ContextWrapper -> baseContext.findComponentActivity()
        else -> null
    }
}
