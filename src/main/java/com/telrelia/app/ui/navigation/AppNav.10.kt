/*
 * Builds the navigation destinations for the bill list, address list, address edit and payee bind
 * screens. Each destination launches an effect keyed on appNavLambda21(visible) and
 * appNavLambda19(text). The effect sets visible to true, and the screen is drawn only when
 * appNavLambda21(visible) holds and appNavLambda19(text) is not blank. Screen callbacks go back
 * with popBackSafely or navigate to routes built by Routes. The two NavArgumentBuilder helpers
 * give Int and Long arguments a default of 0.
 */
package com.telrelia.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.telrelia.app.ui.address.AddressEditScreen
import com.telrelia.app.ui.address.AddressListScreen
import com.telrelia.app.ui.address.setPickedAddress
import com.telrelia.app.ui.mine.PayeeBindScreen
import com.telrelia.app.ui.order.BillListScreen

@Composable
fun AnimatedContentScope.billListContent(text: State<String>, controller: NavHostController, visible: MutableState<Boolean>, entry: NavBackStackEntry) {
    // The effect restarts whenever either key value changes, which re-runs billListEffect.
    LaunchedEffect(appNavLambda21(visible), appNavLambda19(text)) {
        billListEffect(controller, visible, text)
    }
    if (appNavLambda21(visible) && !appNavLambda19(text).isBlank()) {
        BillListScreen(onBack = { controller.popBackSafely() },
            onOpenDetail = { orderId -> controller.navigate(Routes.orderDetail(orderId)) })
    }
}

@Composable
fun AnimatedContentScope.addressListContent(text: State<String>, controller: NavHostController, visible: MutableState<Boolean>, entry: NavBackStackEntry) {
    // Select mode is on only when the argument is exactly 1. A missing bundle or missing key falls
    // back to 0, so the list opens in normal mode.
    val selectMode = (entry.arguments?.getInt("select") ?: 0) == 1
    LaunchedEffect(appNavLambda21(visible), appNavLambda19(text)) {
        addressListEffect(controller, visible, text)
    }
    if (appNavLambda21(visible) && !appNavLambda19(text).isBlank()) {
        AddressListScreen(
            selectMode = selectMode,
            onBack = { controller.popBackSafely() },
            onEdit = { addressId -> controller.navigate(Routes.addressEdit(addressId)) },
            onAdd = { controller.navigate(Routes.addressEdit()) },
            onPicked = { picked ->
                controller.previousBackStackEntry?.savedStateHandle?.setPickedAddress(picked)
                controller.popBackSafely()
            },
        )
    }
}

@Composable
fun AnimatedContentScope.addressEditContent(text: State<String>, controller: NavHostController, visible: MutableState<Boolean>, entry: NavBackStackEntry) {
    // When the argument is absent, addressId is 0L. This matches the default set by
    // navArgLongType.
    val addressId = entry.arguments?.getLong("addressId") ?: 0L
    LaunchedEffect(appNavLambda21(visible), appNavLambda19(text)) {
        addressEditEffect(controller, visible, text)
    }
    if (appNavLambda21(visible) && !appNavLambda19(text).isBlank()) {
        AddressEditScreen(
            addressId = addressId,
            selectedState = entry.savedStateHandle,
            onBack = { controller.popBackSafely() },
            onLocationPick = { lat, lng -> controller.navigate(Routes.locationPicker(lat, lng)) },
            onPicked = { picked ->
                controller.previousBackStackEntry?.savedStateHandle?.setPickedAddress(picked)
            },
        )
    }
}

@Composable
fun AnimatedContentScope.payeeBindContent(text: State<String>, controller: NavHostController, visible: MutableState<Boolean>, entry: NavBackStackEntry) {
    LaunchedEffect(appNavLambda21(visible), appNavLambda19(text)) {
        payeeBindEffect(controller, visible, text)
    }
    if (appNavLambda21(visible) && !appNavLambda19(text).isBlank()) {
        PayeeBindScreen(
            onBack = { controller.popBackSafely() },
            onDone = {
                onPayeeBindDone(controller)
            },
        )
    }
}

/**
 * The default of 0 lets routes omit the argument. For example, select becomes 0, which leaves
 * select mode off.
 */
fun NavArgumentBuilder.navArgIntType() {
    type = NavType.IntType
    defaultValue = 0
}

fun NavArgumentBuilder.navArgLongType() {
    type = NavType.LongType
    defaultValue = 0L
}

private fun billListEffect(controller: NavHostController, visible: MutableState<Boolean>, text: State<String>) {
    // Opens the visibility gate, so the screen draws on the next recomposition once the text check
    // also passes.
    visible.value = true
}

private fun addressListEffect(controller: NavHostController, visible: MutableState<Boolean>, text: State<String>) {
    visible.value = true
}

private fun addressEditEffect(controller: NavHostController, visible: MutableState<Boolean>, text: State<String>) {
    visible.value = true
}

private fun payeeBindEffect(controller: NavHostController, visible: MutableState<Boolean>, text: State<String>) {
    visible.value = true
}
