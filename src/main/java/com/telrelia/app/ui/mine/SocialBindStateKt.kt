/*
 * Creates a SocialBindState from the current Context and a composition-bound coroutine scope,
 * built once and kept across recompositions.
 */
@file:JvmName("SocialBindStateKt")

package com.telrelia.app.ui.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberSocialBindState(): SocialBindState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    return remember { SocialBindState(context, scope) }
}
