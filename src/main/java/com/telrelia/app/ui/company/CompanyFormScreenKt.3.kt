/*
 * Builds two Compose pieces of the company form screen: an icon button slot and the bottom footer
 * holding the save or submit button. The footer reads the screen's UI state to decide whether to
 * show the button and whether to enable it. It remembers its click and placement callbacks across
 * recompositions. On click it launches a coroutine in the screen's scope that runs the save or
 * submit action with the screen's focus, scroll, keyboard and error state holders. The footer's
 * placement is reported to the shared FormImeScrollHost.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.mine.ProfileFooterButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Icon button slot that forwards the click callback and a shared content lambda to IconButton.
 * When the low two bits of changed equal 2, the caller reports its inputs unchanged and the
 * composer may skip to the group end, keeping the last output.
 */
private fun companyFormScreenIconButton(function: () -> Unit, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C977@41920L90:CompanyFormScreen.kt#eh60dx")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                1150398353,
                changed, -1,
                "com.telrelia.app.ui.company.CompanyFormScreen.<anonymous>.<anonymous> (CompanyFormScreen.kt:977)"
            )
        }
        IconButton(function, null, false, null, null, `ComposableSingletons$CompanyFormScreenKt`.`lambda$_701230674`, composer, 0b110000000000000000, 0b11110)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Footer slot, using the same skip rule as the icon button. Only the loading and saving flags of
 * the state decide what is shown, while the other arguments feed the remembered click action.
 */
private fun companyFormScreenFooter(submit: Boolean, scope: CoroutineScope, model: CompanyFormViewModel, function: () -> Unit, host: FormImeScrollHost, requester: BringIntoViewRequester, controller: SoftwareKeyboardController?, requester1: BringIntoViewRequester, state: State<CompanyFormUiState>, requester2: BringIntoViewRequester, context: Context, function1: () -> Unit, function2: () -> Unit, state1: MutableState<Any?>, requester3: FocusRequester, state2: MutableState<Any?>, state3: MutableState<Any?>, state4: MutableState<Any?>, state5: MutableState<Any?>, composer: Composer, changed: Int): Unit {
    sourceInformation(composer, "C:CompanyFormScreen.kt#eh60dx")
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                -2073919894,
                changed, -1,
                "com.telrelia.app.ui.company.CompanyFormScreen.<anonymous> (CompanyFormScreen.kt:984)"
            )
        }
        // The footer is hidden while the form is still loading.
        if (!companyFormScreenState(state).loading) {
            // Each branch opens a replace group with its own key, and the shared endReplaceGroup
            // below closes whichever one was opened. A switch between loading and loaded therefore
            // replaces the slot content instead of mixing it.
            composer.startReplaceGroup(-1042941302)
            sourceInformation(composer, "989@42353L825,988@42289L32,985@42126L1070")
            // Example: submit = true gives "提交"; submit = false gives "保存".
            val label = if (submit) "提交" else "保存"
            // The button is disabled for as long as the UI state reports saving.
            val enabled = !companyFormScreenState(state).saving
            sourceInformationMarkerStart(composer, -172183037, "CC(remember):CompanyFormScreen.kt#9igjgp")
            // The non-short-circuit or makes every changed call run on each composition. Each call
            // reads and writes its own slot, so skipping one would misalign the composer's change
            // tracking.
            val invalid = composer.changedInstance(scope) or composer.changed(submit) or composer.changedInstance(model) or composer.changed(function) or composer.changedInstance(host) or composer.changedInstance(requester) or composer.changed(controller) or composer.changedInstance(requester1) or composer.changed(state) or composer.changedInstance(requester2) or composer.changedInstance(context) or composer.changed(function1) or composer.changed(function2)
            val value = composer.rememberedValue()
            // On first composition rememberedValue is Composer.Empty, so the lambda is built and
            // stored. Later it is rebuilt only when one of the keys above reports a change, and
            // otherwise the stored lambda is reused.
            val onClickValue = if (invalid || value == Composer.Empty) {
                val created = {
                    launchSubmit(scope, submit, model, function, requester, controller, requester1, requester2, state1, host, requester3, state2, state, state3, state4, context, function1, function2, state5)
                }
                composer.updateRememberedValue(created)
                created
            } else {
                value
            }
            val onClick = onClickValue as Function0<Unit>
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -172185878, "CC(remember):CompanyFormScreen.kt#9igjgp")
            // The placement callback depends only on host, so it is rebuilt only when a different
            // host instance arrives.
            val invalidCoords = composer.changedInstance(host)
            val coordsValue = composer.rememberedValue()
            val onPlacedValue = if (invalidCoords || coordsValue == Composer.Empty) {
                val created = { coords: LayoutCoordinates ->
                    reportSubmitBarCoords(host, coords)
                }
                composer.updateRememberedValue(created)
                created
            } else {
                coordsValue
            }
            val onPlaced = onPlacedValue as Function1<LayoutCoordinates, Unit>
            sourceInformationMarkerEnd(composer)
            // The default mask 0b1000 marks the fourth argument, passed as null, to take its
            // default value.
            ProfileFooterButton(label, enabled, onClick, null, onPlaced, composer, 0, 0b1000)
        } else {
            composer.startReplaceGroup(-1084747592)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
}

/**
 * Hands the footer's layout coordinates to the host each time the footer is placed.
 */
private fun reportSubmitBarCoords(host: FormImeScrollHost, coordinates: LayoutCoordinates): Unit {
    host.setSubmitBarCoords(coordinates)
}

// Starts the save/submit coroutine in the given scope with the default context and start mode.
private fun launchSubmit(scope: CoroutineScope, submit: Boolean, model: CompanyFormViewModel, focusAction: Function0<Unit>, primaryBringIntoView: BringIntoViewRequester, keyboard: SoftwareKeyboardController?, landlordBringIntoView: BringIntoViewRequester, scheduleNetWasRevealedRef: BringIntoViewRequester, landlordNetWasRevealed: MutableState<Any?>, sectionScroll: FormImeScrollHost, scheduleBringIntoView: FocusRequester, scheduleNetWasRevealed: MutableState<Any?>, ui: State<Any?>, inlineProvErr: MutableState<Any?>, inlineCityErr: MutableState<Any?>, appContext: Context, onSaveFinished: Function0<Unit>, onSubmitted: Function0<Unit>, inlineRegionErr: MutableState<Any?>): Unit {
    CompanyFormScreenSubmitAction(submit, model, focusAction, scope, primaryBringIntoView, keyboard, landlordBringIntoView, scheduleNetWasRevealedRef, landlordNetWasRevealed, sectionScroll, scheduleBringIntoView, scheduleNetWasRevealed, ui, inlineProvErr, inlineCityErr, appContext, onSaveFinished, onSubmitted, inlineRegionErr, null).let {
        // The action object is launched as a suspend block in the screen's scope. The returned Job
        // is not kept, so the launch is not cancelled or awaited here.
        scope.launch(block = it as suspend CoroutineScope.() -> Unit)
    }
}
