/*
 * Lays out a detail screen's price and quantity by measuring both strings in pixels with a
 * TextMeasurer before anything is composed, so the choice between a row and a stack rests on real
 * text widths. The caller passes the BoxWithConstraints scope whose maxWidth is the column width.
 * AutoSizePriceText draws the price sized to a container width, and DetailPriceMetaRowQuantityText
 * draws the quantity.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telrelia.app.ui.components.AutoSizePriceText
import com.telrelia.app.ui.components.measureMetaTextWidth
import com.telrelia.app.ui.components.measurePriceTextWidth
import com.telrelia.app.ui.components.priceDetailNumberSize
import com.telrelia.app.ui.components.priceDetailQuantitySize
import com.telrelia.app.ui.components.priceMinNumberSize

// Puts the price and the quantity on one row when both fit the measured width,
// otherwise stacks the price above the quantity.
@Composable
private fun DetailPriceMetaRowContent(
    measurer: TextMeasurer,
    metaText: String,
    priceNum: String,
    gap: Dp,
    boxScope: BoxWithConstraintsScope,
    singleLineOnly: Boolean,
) {
    val density = LocalDensity.current
    val gapPx = with(density) { gap.roundToPx() }
    val columnW = with(density) { boxScope.maxWidth.roundToPx() }
    val metaStyle = TextStyle(fontSize = priceDetailQuantitySize)
    // The quantity's single-line width at the detail quantity font size.
    val valuePx = measurer.measure(metaText, metaStyle).size.width
    val yuanW = measurePriceTextWidth(measurer, priceNum, priceDetailNumberSize)
    // The width left for the price once the quantity and gap are taken out, floored at zero so an
    // over-wide quantity yields no room rather than a negative budget; for example, a 360px
    // column, 120px quantity and 16px gap leave 224px.
    val rightBudget = (columnW - valuePx - gapPx).coerceAtLeast(0)
    // The row is used only if three widths each fit the budget: the price at the detail size, the
    // price at the minimum size, and the quantity measured at the minimum price size.
    val canFullOnOneLine = yuanW <= rightBudget &&
        measurePriceTextWidth(measurer, priceNum, priceMinNumberSize) <= rightBudget &&
        measureMetaTextWidth(measurer, metaText, priceMinNumberSize) <= rightBudget
    if (canFullOnOneLine) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the price box whatever width the spacer and quantity leave, and the
            // inner BoxWithConstraints reads that width back.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                BoxWithConstraints {
                    // The width the row actually grants the price, which may differ from
                    // rightBudget.
                    val w = with(density) { maxWidth.roundToPx() }
                    AutoSizePriceText(
                        text = priceNum,
                        containerWidthPx = w,
                        measurer = measurer,
                    )
                }
            }
            Spacer(modifier = Modifier.width(gap))
            DetailPriceMetaRowQuantityText(
                singleLineOnly = singleLineOnly,
                text = metaText,
                measurer = measurer,
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AutoSizePriceText(
                text = priceNum,
                containerWidthPx = columnW,
                measurer = measurer,
            )
            // A fixed 4.dp separates the stacked lines; the gap parameter is used only in the row.
            Spacer(modifier = Modifier.height(4.dp))
            // Only the stacked quantity passes forceSingleLine and the full column width as its
            // limit.
            DetailPriceMetaRowQuantityText(
                singleLineOnly = singleLineOnly,
                text = metaText,
                measurer = measurer,
                forceSingleLine = true,
                availableWidthPx = columnW,
            )
        }
    }
}
