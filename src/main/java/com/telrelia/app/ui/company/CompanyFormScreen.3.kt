/*
 * Private building blocks for a company form screen that pass user input to a CompanyFormViewModel
 * and report any message it returns as a toast. Taps on the category selectors write the chosen
 * CategoryKind into caller-owned state and then call ensureCategories. Picks from a profile option
 * list are routed by a target key. The address field keeps its text in a caller-owned
 * MutableState. A layout modifier reports where the form content ends to a FormImeScrollHost.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.PositiveNumericField
import com.telrelia.app.ui.mine.ProfileThemeGreen

/**
 * Numeric field plus unit label; every edit goes through model.updateDailyAmount, and a non-null
 * return value is shown with AppToast rather than stored, so the field text always comes from
 * state.value.dailyAmount.
 */
@Composable
private fun DailyAmountRow(
    model: CompanyFormViewModel,
    state: State<CompanyFormUiState>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // On Done the current text is sent back through updateDailyAmount with true as the second
        // argument, so that call can return its own message, which is toasted the same way as edit
        // messages.
        PositiveNumericField(
            value = state.value.dailyAmount,
            placeholder = "请输入",
            onValueChange = { raw ->
                model.updateDailyAmount(raw)?.let { AppToast.show(it) }
            },
            onDone = {
                model.updateDailyAmount(state.value.dailyAmount, true)
                    ?.let { AppToast.show(it) }
            },
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            fontSize = 13.sp,
            textColor = Color(0xFF2E3440),
            placeholderColor = Color(0xFF9AA3B2),
            imeDoneBackground = ProfileThemeGreen,
            false,
        )
        // The field takes weight 1f, so this label keeps its natural width at the row's end and
        // the numeric text is right-aligned up against it.
        Text(
            text = "吨",
            color = Color(0xFF2E3440),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Writes the kind before calling ensureCategories, and calls it on every tap, even when Purchase
 * is already selected.
 */
private fun selectPurchaseCategory(
    model: CompanyFormViewModel,
    state: MutableState<CategoryKind>,
) {
    state.value = CategoryKind.Purchase
    model.ensureCategories()
}

/**
 * Same as the purchase selector except for the kind written.
 */
private fun selectSupplyCategory(
    model: CompanyFormViewModel,
    state: MutableState<CategoryKind>,
) {
    state.value = CategoryKind.Supply
    model.ensureCategories()
}

/**
 * Runs on every global layout pass, so the host always holds the latest coordinates of the form
 * content's bottom edge.
 */
private fun Modifier.onFormContentBottomPositioned(host: FormImeScrollHost): Modifier =
    onGloballyPositioned { coordinates ->
        host.setFormContentBottomCoords(coordinates)
    }

/**
 * Writing null clears the held error message.
 */
private fun clearErrorMessage(state: MutableState<String?>) {
    state.value = null
}

private fun onProfileOptionPicked(
    target: String?,
    model: CompanyFormViewModel,
    opt: ProfileOption,
) {
    // Any target other than "job_title", including null, is handled as a company type pick,
    // passing the option's id and name.
    when (target) {
        "job_title" -> model.pickJobTitle(opt.id, opt.name)
        else -> model.pickCompanyType(opt.id, opt.name)
    }
}

/**
 * Address entry with a hint above it; focus can be moved here from outside through
 * addressFocusRequester.
 */
@Composable
private fun AddressField(
    addressFocusRequester: FocusRequester,
    state: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "未开启定位权限，请手动填写企业地址",
            modifier = Modifier.padding(bottom = 10.dp),
            color = Color(0xFF9AA3B2),
            fontSize = 13.sp,
        )
        OutlinedTextField(
            value = state.value,
            // Address input is capped at 120 characters
            onValueChange = { state.value = it.take(120) },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(addressFocusRequester),
            placeholder = { Text(text = "输入公司地址，用于回收员上门定位", color = Color(0xFFC2CAC5)) },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done,
            ),
            maxLines = 4,
            minLines = 2,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                cursorColor = ProfileThemeGreen,
                focusedBorderColor = ProfileThemeGreen,
            ),
        )
    }
}
