package com.telrelia.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.FormImeScrollHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accent color shared by the submit button's container.
 */
private val ThemeGreen = Color(0xFF42B983)
/**
 * Light grey for the hairline drawn above the submit button.
 */
private val DividerColor = Color(0xFFF1F1F1)

@Composable
private fun publishTitle(kind: Int) {
    // Only kind 0 shows the supply title ("发供应"); every other value, including negatives or
    // unexpected codes, falls through to the purchase-request title ("发求购").
    val title =
        if (kind == 0) "发供应" else "发求购"
    Text(
        text = title,
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
private fun closeButton(onBack: () -> Unit) {
    // The icon only displays; the tap is handled by the IconButton, which calls onBack unchanged.
    IconButton(onClick = onBack) {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White,
            modifier = Modifier.size(24.dp),
        )
    }
}

/**
 * Bottom bar that starts a submit and shows its progress. It passes no validation logic of its
 * own; every requester and error flag comes from the caller and is handed to the view model as a
 * small lambda. The caller keeps ownership of the MutableState error flags, and this bar only
 * writes them through those setters.
 */
@Composable
private fun SubmitBar(
    host: FormImeScrollHost,
    scope: CoroutineScope,
    model: PublishFormViewModel,
    locationFillBusy: Boolean,
    onPublished: () -> Unit,
    formScroll: ScrollState,
    titleRequester: BringIntoViewRequester,
    keyboard: SoftwareKeyboardController?,
    nameRequester: BringIntoViewRequester,
    phoneRequester: BringIntoViewRequester,
    categoryRequester: BringIntoViewRequester,
    descRequester: BringIntoViewRequester,
    titleFocusRequester: FocusRequester,
    submitTitleError: MutableState<Boolean>,
    submitNameError: MutableState<Boolean>,
    submitPhoneError: MutableState<Boolean>,
    phoneFocusRequester: FocusRequester,
    submitDescError: MutableState<Boolean>,
    priceRequester: FocusRequester,
    descFocusRequester: FocusRequester,
    uiState: State<PublishFormUiState>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .windowInsetsPadding(
                WindowInsets.ime.union(WindowInsets.navigationBars),
            )
            // Report the bar's position so focused fields can be kept above it
            .onGloballyPositioned { host.setSubmitBarCoords(it) },
    ) {
        // Drawn inside the padded column, so the divider moves up with the bar when the keyboard
        // opens.
        HorizontalDivider(color = DividerColor)
        Button(
            onClick = {
                scope.launch {
                    // submitLifecycle suspends, so it runs in the caller's scope; its Boolean
                    // result decides whether the follow-up below runs. The formScroll callback
                    // always targets offset 0, the top of the form. keyboard may be null and is
                    // passed through as is, and locationFillBusy is the value captured at the last
                    // recomposition, not read again at tap time.
                    val ok = model.submitLifecycle(
                        locationFillBusy = locationFillBusy,
                        formScroll = { formScroll.animateScrollTo(0) },
                        bringTitleIntoView = { titleRequester.bringIntoView() },
                        keyboard = keyboard,
                        bringNameIntoView = { nameRequester.bringIntoView() },
                        bringContactIntoView = { phoneRequester.bringIntoView() },
                        bringCategoryIntoView = { categoryRequester.bringIntoView() },
                        bringDescriptionIntoView = {
                            descRequester.bringIntoView()
                        },
                        titleFocus = { titleFocusRequester.requestFocus() },
                        setTitleError = { submitTitleError.value = it },
                        setNameError = { submitNameError.value = it },
                        setContactError = { submitPhoneError.value = it },
                        setDescError = { submitDescError.value = it },
                        priceFocus = { priceRequester.requestFocus() },
                        contactFocus = { phoneFocusRequester.requestFocus() },
                        descFocus = { descFocusRequester.requestFocus() },
                        onPublished = onPublished,
                    )
                    // A false result triggers the host's post-validation step. A true result does
                    // nothing here, because onPublished was handed to the model and the bar never
                    // calls it directly.
                    if (!ok) {
                        host.ensureAfterValidation()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .height(43.dp),
            enabled = !uiState.value.submitting,
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = ThemeGreen,
            ),
        ) {
            // The same submitting flag also sets enabled above, so while the spinner shows,
            // further taps are ignored; the 20.dp spinner fits inside the 43.dp button height.
            if (uiState.value.submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                // Label shown whenever no submit is in flight, including after a failed
                // validation.
                Text(
                    "立即发布",
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
