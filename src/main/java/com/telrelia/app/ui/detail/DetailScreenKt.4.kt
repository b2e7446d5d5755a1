/*
 * Provides detail-screen composables and state helpers: a dismiss button that clears a
 * dial-contact target, two flag resetters, and a price/quantity row whose layout depends on which
 * values are non-blank. The row reads its available width through BoxWithConstraints and passes
 * pixel widths to auto-sizing text. One remembered TextMeasurer is shared by every branch.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.AutoSizeDetailMetaText
import com.telrelia.app.ui.components.AutoSizePriceText
import com.telrelia.app.ui.components.DetailMetaText

@Composable
internal fun DialContactDismissButton(state: MutableState<DialContactTarget?>) {
	// remember keeps a single lambda instance across recompositions, so TextButton always receives
	// the same onClick.
	val onDismiss = remember { { clearDialContactTarget(state) } }
	TextButton(onClick = onDismiss) {
		DialContactDismissButtonLabel()
	}
}

/**
 * Clearing to null is how the dismiss button resets the target.
 */
internal fun clearDialContactTarget(variable: MutableState<DialContactTarget?>) {
	variable.value = null
}

internal fun clearDetailScreenSecondFlag(variable: MutableState<Boolean>) {
	variable.value = false
}

internal fun clearDetailScreenFirstFlag(variable: MutableState<Boolean>) {
	variable.value = false
}

@Composable
private fun DetailPriceMetaRow(
	price: String,
	quantity: String
) {
	val measurer = rememberTextMeasurer()
	val gap = 12.dp
	val hasPrice = price.isNotBlank()
	val hasQuantity = quantity.isNotBlank()
	// When only one of the two values is present it gets the full row width.
	if (!hasPrice && hasQuantity) {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			// Converts the dp width to whole pixels for the text measurer.
			val maxPx = with(LocalDensity.current) {
				maxWidth.roundToPx()
			}
			DetailPriceMetaRowQuantityText(visible = hasQuantity, text = quantity, measurer = measurer, modifier = Modifier, autoSize = true, maxWidth = maxPx )
		}
	} else if (hasPrice && !hasQuantity) {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			val maxPx = with(LocalDensity.current) {
				maxWidth.roundToPx()
			}
			AutoSizePriceText(price, maxPx, measurer)
		}
	} else {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			DetailPriceMetaRowContent(measurer, quantity, price, gap, hasQuantity)
		}
	}
}

@Composable
private fun DetailPriceMetaRowQuantityText(
	visible: Boolean,
	text: String,
	measurer: TextMeasurer,
	modifier: Modifier = Modifier,
	autoSize: Boolean = false,
	maxWidth: Int = 0
) {
	if (!visible) {
		return
	}
	// Auto-sizing needs a positive width; otherwise the text is drawn at a fixed size on one line.
	if (autoSize && maxWidth > 0) {
		AutoSizeDetailMetaText(text, maxWidth, measurer, modifier)
		return
	}
	DetailMetaText(text, modifier, maxLines = 1)
}
