/*
 * Hosts the Compose UI under the app theme and gives AppNav the current launch intent as
 * observable state. Intents that arrive later through onNewIntent reach navigation without
 * recreating the activity. Activity results are handed to QQAuthHelper.
 */
package com.telrelia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.navigation.AppNav
import com.telrelia.app.ui.theme.TelreliaTheme
import com.telrelia.app.util.QQAuthHelper

class MainActivity : ComponentActivity() {

    /**
     * This is Compose state, so assigning a new intent recomposes AppNav with it.
     */
    private val launchIntentState = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppToast.clear()
        enableEdgeToEdge()
        launchIntentState.value = intent
        setContent {
            TelreliaTheme {
                AppNav(intent = launchIntentState.value)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent, so later reads of intent do not return
        // the original launch intent.
        setIntent(intent)
        launchIntentState.value = intent
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded after the superclass call, whatever its requestCode.
        QQAuthHelper.handleActivityResult(requestCode, resultCode, data)
    }
}
