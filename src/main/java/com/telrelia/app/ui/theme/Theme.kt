/*
 * Wraps content in Material 3 with a fixed light palette, inside a provider that replaces the
 * click indication with NoClickIndication and clears the ripple configuration for every
 * descendant.
 */
package com.telrelia.app.ui.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF11B658)
private val Bg = Color(0xFFF5F6F8)

/**
 * Only these five roles are set, and every other role keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = Green,
    onPrimary = Color.White,
    background = Bg,
    surface = Color.White,
    onSurface = Color(0xFF1F2733),
)

/** 关闭点击指示与水波纹的应用主题 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TelreliaTheme(content: @Composable () -> Unit) {
    // A null LocalRippleConfiguration turns off Material ripples for everything inside content.
    CompositionLocalProvider(
        LocalIndication provides NoClickIndication,
        LocalRippleConfiguration provides null,
    ) {
        MaterialTheme(
            colorScheme = LightColors,
            content = content,
        )
    }
}
