/*
 * Moves the user to one field of a publish form and draws the form's top bar. locatePublishField
 * starts a coroutine and waits briefly. For the title and media targets it scrolls the form back
 * to the top and brings that block into view. For the category, quantity and price targets it
 * passes the scroll work to requestScrollField along with the IME host and layout coordinates that
 * are filled in elsewhere. It then waits again before opening the category picker through a shared
 * flag, or before focusing a field and showing the keyboard.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only used as the top bar's container colour.
 */
private val ThemeGreen = Color(0xFF42B983)

// 滚动到指定表单字段并按需聚焦、唤起键盘
fun locatePublishField(
    scope: kotlinx.coroutines.CoroutineScope,
    scrollState: androidx.compose.foundation.ScrollState,
    titleBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    mediaBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    categoryBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    quantityBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    priceBringIntoView: androidx.compose.foundation.relocation.BringIntoViewRequester,
    titleFocusRequester: androidx.compose.ui.focus.FocusRequester,
    formBottomCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    imeHost: com.telrelia.app.ui.components.FormImeScrollHost,
    showCategoryPicker: androidx.compose.runtime.MutableState<Boolean>,
    quantityRowCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    quantityFocusRequester: androidx.compose.ui.focus.FocusRequester,
    priceRowCoords: androidx.compose.runtime.MutableState<androidx.compose.ui.layout.LayoutCoordinates?>,
    priceMinFocusRequester: androidx.compose.ui.focus.FocusRequester,
    priceMaxFocusRequester: androidx.compose.ui.focus.FocusRequester,
    targetArg: PublishFieldTarget,
) {
    // The function returns at once and the whole sequence runs in scope, so cancelling scope stops
    // any step that has not run yet.
    scope.launch {
        // 稍等片刻再开始定位
        delay(120)

        // 按目标定位
        when (targetArg) {
            PublishFieldTarget.TITLE -> {
                // Skipped at offset 0. At offset 600, the next line scrolls by -600f and ends at
                // the top.
                if (scrollState.value > 0) {
                    // animateScrollBy suspends until the 220 ms animation ends, so bringIntoView
                    // below measures from the top.
                    scrollState.animateScrollBy(-scrollState.value.toFloat(), animationSpec = androidx.compose.animation.core.tween(220))
                }
                titleBringIntoView.bringIntoView()
                // requestFocus throws if the requester is not attached to a composed node.
                // runCatching keeps that from cancelling the keyboard call.
                runCatching { titleFocusRequester.requestFocus() }
                // When the controller is null, focus still moves but no keyboard is requested.
                keyboardController?.show()
            }
            PublishFieldTarget.MEDIA -> {
                if (scrollState.value > 0) {
                    scrollState.animateScrollBy(-scrollState.value.toFloat(), animationSpec = androidx.compose.animation.core.tween(220))
                }
                // The media block gets no focus or keyboard.
                mediaBringIntoView.bringIntoView()
            }
            PublishFieldTarget.CATEGORY -> {
                // The lambda reads formBottomCoords when it is invoked, not when it is created, so
                // it sees the latest layout.
                requestScrollField(imeHost, formBottomCoords, categoryBringIntoView) {
                    formBottomCoords.value
                }
                // 等滚动完成后再打开分类选择
                delay(280)
                // Asked again after the wait so the category row is still visible when the picker
                // opens over it.
                categoryBringIntoView.bringIntoView()
                // The picker opens only because another part of the code observes this flag.
                showCategoryPicker.value = true
            }
            PublishFieldTarget.QUANTITY -> {
                requestScrollField(imeHost, formBottomCoords, quantityBringIntoView) {
                    quantityRowCoords.value
                }
                // 等滚动完成后再聚焦
                delay(280)
                runCatching { quantityFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            // Both price targets use the same row requester and coordinates; only the focused
            // field differs.
            PublishFieldTarget.PRICE_MIN -> {
                requestScrollField(imeHost, formBottomCoords, priceBringIntoView) {
                    priceRowCoords.value
                }
                // 等滚动完成后再聚焦
                delay(280)
                runCatching { priceMinFocusRequester.requestFocus() }
                keyboardController?.show()
            }
            PublishFieldTarget.PRICE_MAX -> {
                requestScrollField(imeHost, formBottomCoords, priceBringIntoView) {
                    priceRowCoords.value
                }

                // 等滚动完成后再聚焦
                delay(280)
                runCatching { priceMaxFocusRequester.requestFocus() }
                keyboardController?.show()
            }
        }
    }
}
/**
 * CenterAlignedTopAppBar and its colour defaults require this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishFormTopBar(
    h: Int,
    onCancel: () -> Unit,
) {
    // h is passed to the title composable unchanged, and onCancel is passed to the navigation
    // icon.
    CenterAlignedTopAppBar(
        title = { PublishFormTopBarTitle(h) },
        navigationIcon = { PublishFormTopBarNavigationIcon(onCancel) },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = ThemeGreen,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
        ),
    )
}
