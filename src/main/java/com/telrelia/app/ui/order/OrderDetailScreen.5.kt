/*
 * Draws an order's progress as a horizontal row of equal-width steps, each made of a dot, two
 * half-width connector lines and a one-line caption. The step list comes from orderProgressSteps,
 * or from orderRefundHandlingSteps while refunding. It is remembered against the order fields it
 * depends on. From the steps' done and current flags the code works out one active index, and that
 * index decides which connectors are painted green. compact drops the cream background and shrinks
 * the padding and caption spacing.
 */
package com.telrelia.app.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.data.api.TradeOrderData

// Order progress timeline: a row of steps, each with a dot, connecting lines and a caption.
@Composable
fun OrderProgressTimeline(
    order: TradeOrderData,
    refunding: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The list is rebuilt only when one of these keys changes, so an order field that is not
    // listed here will not refresh the steps.
    val steps = remember(
        order.status,
        order.delivery_type,
        order.paid_at,
        order.shipped_at,
        order.plate_no,
        order.paid_amount,
        order.refund_status,
        refunding,
    ) {
        if (refunding) orderRefundHandlingSteps(order) else orderProgressSteps(order)
    }
    // If no step is marked current, this falls back to 0 instead of -1.
    val currentIndex = steps.indexOfFirst { it.current }.coerceAtLeast(0)
    val lastIndex = steps.lastIndex
    val lastDoneIndex = steps.indexOfLast { it.done }
    // The active index is where the green line stops. With steps 0 and 1 done and step 2 current,
    // lastDoneIndex is 1 and currentIndex is 2, so activeIndex becomes 2 and the line runs green
    // into the current dot. If the current step is not right after the last done one, the green
    // line stops at the last done step. If no step is done, the index is -1 and every connector
    // stays grey.
    val activeIndex = if (lastDoneIndex < 0) -1 else if (currentIndex == lastDoneIndex + 1) currentIndex else lastDoneIndex
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (compact) Color.Transparent else headerCream)
            .padding(
                start = if (compact) 0.dp else 8.dp,
                top = if (compact) 2.dp else 14.dp,
                end = if (compact) 0.dp else 8.dp,
                bottom = if (compact) 2.dp else 8.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each step has a left half-line and a right half-line. The right half of step i and the
        // left half of step i+1 meet, and both are green exactly when i+1 is at or below
        // activeIndex.
        steps.forEachIndexed { index, step ->
            val leftConnectorColor = when {
                // The first step's left half and the last step's right half are transparent, so
                // the line neither starts before the first dot nor runs past the last.
                index == 0 -> Color.Transparent
                index <= activeIndex -> orderGreen
                else -> orderProgressLine
            }
            val rightConnectorColor = when {
                index == lastIndex -> Color.Transparent
                index < activeIndex -> orderGreen
                else -> orderProgressLine
            }
            val dotSize = if (step.current) 10.dp else 8.dp
            // weight(1f) gives every step the same width, so the dots are evenly spaced however
            // long the labels are.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Equal-weight lines on both sides of the fixed 16dp dot box keep the dot
                    // centred in its column.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(leftConnectorColor),
                    )
                    Box(
                        modifier = Modifier.size(16.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The current step gets a faint 16dp halo in its accent colour behind a
                        // 10dp dot, while other steps show a plain 8dp dot.
                        if (step.current) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .clip(CircleShape)
                                    .background(step.accent.copy(alpha = 0.22f)),
                            )
                        }
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .clip(CircleShape)
                                .background(step.accent),
                        )
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(2.dp)
                            .background(rightConnectorColor),
                    )
                }
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(if (compact) 1.dp else 6.dp))
                // Steps that are done or current use their accent colour, and pending steps are
                // grey. The text is limited to one ellipsized line so the row height stays the
                // same.
                Text(
                    text = step.label,
                    color = if (step.current || step.done) step.accent else Color(0xFFB0B0B0),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (step.current) FontWeight.SemiBold else FontWeight.Normal,
                    style = androidx.compose.ui.text.TextStyle(
                        lineHeight = 13.sp,
                        platformStyle = androidx.compose.ui.text.PlatformTextStyle(
                            includeFontPadding = false,
                        ),
                    ),
                )
            }
        }
    }
}
