/*
 * Builds the amount part of the order form: two tabs choose between a deal price and a deposit,
 * followed by price, quantity and quality inputs. Every value is held in state that the caller
 * passes in, so this code only reads and writes it. Each field has its own focus and
 * bring-into-view requesters and shares one FormImeScrollHost. Each field also writes its layout
 * coordinates back into caller-owned state. A separate helper passes the form's bottom coordinates
 * to the same host.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.FormImeScrollHost

/**
 * Passes the given coordinates unchanged to the host's setFormContentBottomCoords and does nothing
 * else.
 */
private fun reportFormContentBottom(host: FormImeScrollHost, coordinates: LayoutCoordinates) {
    host.setFormContentBottomCoords(coordinates)
}

// Amount type tabs plus the price, quantity and quality fields of the order form.
@Composable
private fun OrderFormContent(
    priceFocus: FocusRequester,
    priceBringIntoView: BringIntoViewRequester,
    host: FormImeScrollHost,
    priceState: MutableState<String>,
    quantityFocus: FocusRequester,
    quantityBringIntoView: BringIntoViewRequester,
    quantityState: MutableState<String>,
    qualityFocus: FocusRequester,
    qualityBringIntoView: BringIntoViewRequester,
    qualityState: MutableState<String>,
    selectedTabState: MutableIntState,
    priceCoordsState: MutableState<LayoutCoordinates?>,
    quantityCoordsState: MutableState<LayoutCoordinates?>,
    qualityCoordsState: MutableState<LayoutCoordinates?>,
) {
    // Property delegation over the passed-in states makes every assignment below write straight
    // into caller-owned state, so the caller sees each edit and tab change.
    var priceText by priceState
    var quantityText by quantityState
    var qualityText by qualityState
    var selectedTab by selectedTabState
    var priceCoords by priceCoordsState
    var quantityCoords by quantityCoordsState
    var qualityCoords by qualityCoordsState

    Text("金额类型", color = Color(0xFF666666), fontSize = 14.sp)
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(Color(0xFFF3F4F6)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Index 0 means deal price and 1 means deposit. Each tab takes half the row through
        // weight(1f), and a click only sets the index.
        DeliveryTab(
            "成交价",
            selectedTab == 0,
            Modifier.weight(1f),
            { selectedTab = 0 },
        )
        DeliveryTab(
            "订金",
            selectedTab == 1,
            Modifier.weight(1f),
            { selectedTab = 1 },
        )
    }
    Spacer(Modifier.height(12.dp))
    // Only the label follows the tab. The same priceText is kept, so switching between deal price
    // and deposit keeps the amount already typed.
    val priceLabel = if (selectedTab == 1) "订金（元）" else "成交价（元）"
    // An edit is stored only if it matches the pattern; otherwise the previous text stays. For
    // example, "12.5" and "." are accepted, while "12.345" (three decimals) and an 11-digit
    // integer are rejected.
    OrderField(
        priceLabel,
        priceText,
        KeyboardType.Decimal,
        focusRequester = priceFocus,
        bringIntoViewRequester = priceBringIntoView,
        host = host,
        onCoordinatesChanged = { priceCoords = it },
        onValueChange = {
            // Up to 10 integer digits and at most 2 decimal places
            if (it.isEmpty() || Regex("^\\d{0,10}(\\.\\d{0,2})?$").matches(it)) priceText = it
        },
    )
    Spacer(Modifier.height(12.dp))
    // Unlike price, quantity edits are stored as typed with no pattern check.
    OrderField(
        "数量（吨）",
        quantityText,
        KeyboardType.Decimal,
        focusRequester = quantityFocus,
        bringIntoViewRequester = quantityBringIntoView,
        host = host,
        onCoordinatesChanged = { quantityCoords = it },
        onValueChange = { quantityText = it },
    )
    Spacer(Modifier.height(12.dp))
    // Uses a text keyboard and a placeholder listing sample grades, and stores every edit
    // unchanged.
    OrderField(
        "产品质量",
        qualityText,
        KeyboardType.Text,
        placeholder = "如：统货、一级、原包",
        focusRequester = qualityFocus,
        bringIntoViewRequester = qualityBringIntoView,
        host = host,
        onCoordinatesChanged = { qualityCoords = it },
        onValueChange = { qualityText = it },
    )
}
