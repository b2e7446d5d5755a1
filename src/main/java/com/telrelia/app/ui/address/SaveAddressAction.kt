/*
 * Saves the address form through the view model. On success it shows a toast, passes the saved
 * data to onSaved and then goes back. On failure it shows the error text and, when that text maps
 * to a form field, hands the field target and every UI handle to locateAddressField. The class
 * holds the focus requesters, bring-into-view requesters, layout coordinates, keyboard controller
 * and picker callbacks only so it can forward them.
 */
package com.telrelia.app.ui.address

import android.content.Context
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope

/**
 * Most constructor parameters are not used here and exist only to be passed on to
 * locateAddressField in the failure branch.
 */
internal class SaveAddressAction(
    private val vm: AddressEditViewModel,
    private val onSaved: (UserAddressData) -> Unit,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val imeHost: FormImeScrollHost,
    private val nameBringIntoView: BringIntoViewRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val phoneBringIntoView: BringIntoViewRequester,
    private val regionBringIntoView: BringIntoViewRequester,
    private val detailBringIntoView: BringIntoViewRequester,
    private val nameFieldCoords: MutableState<LayoutCoordinates?>,
    private val nameFocusRequester: FocusRequester,
    private val phoneFieldCoords: MutableState<LayoutCoordinates?>,
    private val phoneFocusRequester: FocusRequester,
    private val context: Context,
    private val onPickLocation: (Double, Double) -> Unit,
    private val requestLocate: () -> Unit,
    private val state: State<AddressEditUiState>,
    private val detailFieldCoords: MutableState<LayoutCoordinates?>,
    private val detailFocusRequester: FocusRequester
) {
    /**
     * Must run in a coroutine, and vm.save returns a Result whose branches decide what happens
     * next.
     */
    suspend fun execute() {
        vm.save()
            .onSuccess {
                AppToast.show("已保存")
                // onSaved receives the saved data before onBack leaves the screen, so the caller
                // has the result first.
                onSaved(it)
                onBack()
            }
            .onFailure { e ->
                val msg = e.message.orEmpty()
                // Blank messages show no toast, but the field lookup still runs.
                if (msg.isNotBlank()) AppToast.show(msg)
                // The error text alone decides which field to move to. A null target means the
                // error is not tied to any field, so only the toast appears.
                val target = addressValidationTarget(msg)
                if (target != null) {
                    locateAddressField(
                        scope,
                        imeHost,
                        nameBringIntoView,
                        keyboardController,
                        phoneBringIntoView,
                        regionBringIntoView,
                        detailBringIntoView,
                        nameFieldCoords,
                        nameFocusRequester,
                        phoneFieldCoords,
                        phoneFocusRequester,
                        context,
                        onPickLocation,
                        requestLocate,
                        state,
                        detailFieldCoords,
                        detailFocusRequester,
                        target
                    )
                }
            }
    }
}
