/*
 * Renders one detail entry inside a lazy list as a white rounded card. The text section shows a
 * typed title, then optional rows for the update time and completed orders, then price and
 * quantity, then a description. Each optional row is skipped when its text is blank. One block per
 * media preview follows the text section. Taps on media go through DetailMediaSelected, together
 * with the selected-index and preview states that the caller shares.
 */
package com.telrelia.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.InfoDetailData
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.listQuantityText
import com.telrelia.app.media.listUpdatedAtText

// Item content of the detail list: the title, the sales and price rows, the description and the media previews.
@Composable
private fun LazyItemScope.DetailScreenItemContent(
    data: InfoDetailData,
    mediaItems: List<DetailMediaPreviewItem>,
    model: DetailViewModel,
    selectedIndexState: MutableIntState,
    previewState: MutableState<Boolean>
) {
    // The -8dp offset moves the card up without changing its measured size. Padding comes before
    // background, so the 5dp bottom gap is left uncoloured.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = (-8).dp)
            .padding(bottom = 5.dp)
            .background(
                color = Color.White,
                shape = RoundedCornerShape(9.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DetailTitleWithTypeIcon(
                infoType = data.info_type,
                title = data.title
            )

            // takeIf turns a zero or negative count into null, which hides the completed-order
            // text. For example, 0 shows nothing, while 3 renders the count 3 in bold green
            // between the two grey literals.
            val completedCount = data.completed_order_count.takeIf { it > 0 }
            val updatedAtText = listUpdatedAtText(data.updated_at)
            // The row is emitted only when at least one of its two parts has content, so the 6dp
            // spacer never appears above an empty row.
            if (updatedAtText.isNotBlank() || completedCount != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (updatedAtText.isNotBlank()) {
                        Text(
                            text = updatedAtText,
                            color = Color(0xFF999999),
                            fontSize = 13.sp
                        )
                    }
                    // This spacer is emitted even when the update time is blank, so a lone
                    // completed-order text then starts 16dp in from the padding.
                    Spacer(modifier = Modifier.width(16.dp))
                    if (completedCount != null) {
                        Text(
                            text = buildAnnotatedString {
                                append("已成交 ")
                                withStyle(
                                    SpanStyle(
                                        color = Color(0xFF11B658),
                                        fontWeight = FontWeight.Bold
                                    )
                                ) {
                                    append(completedCount.toString())
                                }
                                append(" 单")
                            },
                            color = Color(0xFF999999),
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // The price text comes from the view model rather than straight from data, while the
            // quantity is formatted from data.quantity.
            val priceText = model.priceText()
            val quantityText = listQuantityText(data.quantity)
            if (priceText.isNotBlank() || quantityText.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                DetailPriceMetaRow(priceText, quantityText)
            }

            val desc = data.desc
            // isNullOrBlank hides both a null description and a whitespace-only one, together with
            // its 12dp spacer.
            if (!desc.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = desc,
                    color = Color(0xFF222222),
                    fontSize = 18.sp,
                    lineHeight = 30.sp
                )
            }
        }

        // Each block gets its list index and reports a selection through the callback. The
        // callback forwards that value, together with the shared selection and preview states, to
        // DetailMediaSelected. remember keeps the lambda instance stable across recompositions.
        mediaItems.forEachIndexed { index, item ->
            val onMediaSelect = remember {
                { newSelected: Int ->
                    DetailMediaSelected(selectedIndexState, previewState, newSelected)
                }
            }
            DetailMediaItemBlock(index, item, onMediaSelect)
        }

        // This trailing spacer pads the card below the last media block, and below the text
        // section when mediaItems is empty.
        Spacer(modifier = Modifier.height(10.dp))
    }

}
