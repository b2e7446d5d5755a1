/*
 * Builds labelled rows for a publish form: a quantity row with a right-aligned numeric field and a
 * ton unit, a price row with minimum and maximum pill fields and a yuan-per-ton unit, and the
 * MetaRow container. The two row builders are RowScope extensions, so they are placed inside a Row
 * such as MetaRow's content. The caller owns all values and focus: fields report edits and focus
 * through callbacks and get a FocusRequester plus a focusNext action for keyboard navigation.
 */
package com.telrelia.app.ui.publish

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.PositiveNumericField

// Quantity and price rows of the publish metadata panel and the shared meta row layout.

private val LabelColor     = Color(0xFF222222)
private val DividerColor   = Color(0xFFF1F1F1)

// Forwards a row's layout coordinates to the optional panel callback.
private fun forwardPosition(onPositioned: ((LayoutCoordinates) -> Unit)?, coordinates: LayoutCoordinates) {
    // A null callback makes this a no-op, so rows work whether or not the panel tracks positions.
    onPositioned?.invoke(coordinates)
}

@Composable
private fun RowScope.quantityRow(quantity: String, onQuantityChange: (String) -> Unit,
    onFieldFocus: () -> Unit, qtyFocus: FocusRequester, focusNext:() -> Unit) {
    Text("数量", color = LabelColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    // weight(1f) gives the field group all width left after the label, and End arrangement pins it
    // to the right edge.
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The nested weight(1f) lets the field stretch over whatever width the unit text leaves.
        PositiveNumericField(
            quantity, "请输入", onQuantityChange, onFieldFocus,
            Modifier.weight(1f), TextAlign.End,
            bordered = false,
            focusRequester = qtyFocus,
            onNext = focusNext,
        )
        Text("吨", Modifier.padding(start = 4.dp), color = Color(0xFF333333), fontSize = 17.sp)
    }
}

@Composable
private fun RowScope.priceRow(priceMin: String, onPriceMinChange: (String) -> Unit,
    onPriceMinFocus: () -> Unit, priceMinFocus: FocusRequester, focusNext:() -> Unit,
    priceMax: String, onPriceMaxChange: (String) -> Unit, onPriceMaxFocus: () -> Unit,
    priceMaxFocus: FocusRequester) {
    Text("价格", color = LabelColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    Row(
        Modifier.weight(1f),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both price fields get the same focusNext, so pressing Next in either one runs the same
        // action. Moving from minimum to maximum depends on what the caller passes.
        PillNumberField(priceMin, "最低价", onPriceMinChange,
            onPriceMinFocus,
            focusNext,
            priceMinFocus)
        Text("-", Modifier.padding(horizontal = 4.dp), color = Color(0xFF999999), fontSize = 16.sp)
        PillNumberField(priceMax, "最高价", onPriceMaxChange,
            onPriceMaxFocus,
            focusNext,
            priceMaxFocus)
        Text("元/吨", Modifier.padding(start = 4.dp), color = Color(0xFF333333), fontSize = 17.sp)
    }
}

@Composable
private fun MetaRow(
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // clickable is added only for a non-null onClick. It comes before padding, so the click area
    // includes the 14dp vertical padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
    // The divider is emitted after the Row, so it sits beneath the row only when MetaRow is placed
    // in a Column.
    if (showDivider) HorizontalDivider(color = DividerColor)
}
