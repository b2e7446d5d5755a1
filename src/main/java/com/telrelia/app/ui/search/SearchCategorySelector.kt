/*
 * Shows the current SearchCategory label with an arrow and, when tapped, opens a screen-wide
 * dropdown that lists the categories and marks the current one with a check. On every layout pass
 * the header writes its height and window position into remembered state, and the popup reads
 * those values to place itself flush with the window's left edge, just below the header plus a
 * small gap. Opening always clears focus and hides the soft keyboard first. Picking a row closes
 * the list, reports the new category only if it differs, then always calls onDropdownClosed. Back,
 * an outside click or a tap on the dim area only closes the list.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlin.math.max
import kotlin.math.roundToInt

private val SearchPrimaryGreen = Color(0xFF11B658)

/**
 * The same dim colour sits behind the panel and fills the strip below it, so the panel's rounded
 * bottom corners show dim rather than the screen underneath.
 */
private val SearchCategoryOverlay = Color(0x99000000)

/**
 * Only the bottom corners are rounded, because the panel's top edge hangs directly under the
 * header gap.
 */
private val SearchCategoryPanelShape = RoundedCornerShape(
    topStart = 0.dp,
    topEnd = 0.dp,
    bottomEnd = 10.dp,
    bottomStart = 10.dp,
)

/**
 * Added to the popup's vertical offset and subtracted from the dim strip's height, so the two
 * calculations stay consistent.
 */
private val SearchCategoryPanelTopGap = 8.dp

@Composable
fun SearchCategorySelector(
    category: SearchCategory,
    onCategoryChange: (SearchCategory) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDropdownClosed: () -> Unit = {},
    hasCity: Boolean = false,
) {
    // Rebuilt only when hasCity changes, not on every recomposition; a city filter leaves the quote
    // category out.
    val categories = remember(hasCity) { SearchCategory.entryCategories(hasCity) }
    var expanded by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val view = LocalView.current
    // The popup content is sized to this width, so the panel spans the whole screen wherever the
    // header sits.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp.dp
    // Converted to pixels once, because the popup offset and the dim-height calculation both work
    // in pixels.
    val panelTopGapPx = with(density) { SearchCategoryPanelTopGap.roundToPx() }
    // These three values stay 0 until onGloballyPositioned below first reports the header's
    // layout.
    var headerHeightPx by remember { mutableIntStateOf(0) }
    var headerLeftPx by remember { mutableIntStateOf(0) }
    var headerBottomPx by remember { mutableIntStateOf(0) }
    // Focus is cleared and the keyboard hidden only when opening, before the state flips. Closing
    // leaves focus as it is.
    fun setExpanded(value: Boolean) {
        if (value) {
            focusManager.clearFocus(force = true)
            keyboardController?.hide()
        }
        expanded = value
    }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Track the header's height and window position so the dropdown opens just below it.
        Box(contentAlignment = Alignment.TopStart) {
            Row(
                modifier = Modifier
                    .onGloballyPositioned { coordinates ->
                        headerHeightPx = coordinates.size.height
                        // Window coordinates are used, not coordinates relative to the parent. The
                        // left edge cancels the popup's x position, and the bottom edge sizes the
                        // dim strip.
                        val rect = coordinates.boundsInWindow()
                        headerLeftPx = rect.left.roundToInt()
                        headerBottomPx = rect.bottom.roundToInt()
                    }
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(enabled = enabled) { setExpanded(!expanded) }
                    .padding(horizontal = 2.dp, vertical = 2.dp)
                    .padding(end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = category.label,
                    color = Color(0xFF1F2937),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Icon(
                    imageVector = if (expanded) {
                        Icons.Default.KeyboardArrowUp
                    } else {
                        Icons.Default.KeyboardArrowDown
                    },
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF999999),
                )
            }
            // Screen-wide Popup: white panel + uniform dim across the rest of the viewport.
            if (expanded) {
                // Dim strip height is the root view height minus the header bottom minus the gap,
                // floored at 0. For example, a root of 2000px, header bottom 300 and gap 21 gives
                // 1679px, which is then converted to dp.
                val overlayHeightDp = with(density) {
                    max(view.rootView.height - headerBottomPx - panelTopGapPx, 0).toDp()
                }
                // The offset is relative to the anchor Box's top-left corner. With the header at
                // window x 48, height 60 and gap 21, the offset is (-48, 81), which puts the panel
                // at the window's left edge just below the header.
                Popup(
                    alignment = Alignment.TopStart,
                    offset = IntOffset(
                        x = -headerLeftPx,
                        y = headerHeightPx + panelTopGapPx,
                    ),
                    onDismissRequest = { setExpanded(false) },
                    properties = PopupProperties(
                        focusable = true,
                        dismissOnBackPress = true,
                        dismissOnClickOutside = true,
                        clippingEnabled = false,
                    ),
                ) {
                    // The fixed screen width lets fillMaxWidth in the children span the screen
                    // instead of the narrow anchor.
                    Column(modifier = Modifier.width(screenWidthDp)) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(SearchCategoryOverlay),
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(SearchCategoryPanelShape)
                                    .background(Color.White)
                                    .padding(vertical = 4.dp),
                            ) {
                                // Selection is decided by equality with the category passed in, so
                                // the highlight follows the caller's state, not any local copy.
                                categories.forEach { item ->
                                    val isSelected = item == category
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // The list closes first. A change is reported only
                                                // for a different item. onDropdownClosed runs even
                                                // when the current item is tapped again.
                                                setExpanded(false)
                                                if (item != category) {
                                                    onCategoryChange(item)
                                                }
                                                onDropdownClosed()
                                            }
                                            .padding(horizontal = 20.dp, vertical = 14.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Text(
                                            text = item.label,
                                            modifier = Modifier.weight(1f),
                                            color = Color(0xFF222222),
                                            fontSize = 15.sp,
                                            fontWeight = if (isSelected) {
                                                FontWeight.Medium
                                            } else {
                                                FontWeight.Normal
                                            },
                                        )
                                        if (isSelected) {
                                            // The check icon is the only non-text cue for the
                                            // selected row, so it carries a content description.
                                            Icon(
                                                imageVector = Icons.Default.CheckCircle,
                                                contentDescription = "已选",
                                                modifier = Modifier.size(20.dp),
                                                tint = SearchPrimaryGreen,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Dim area below the panel. It is clickable with no indication, so a tap
                        // gives no ripple and only closes the list. Unlike a row tap, it does not
                        // call onDropdownClosed.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(overlayHeightDp)
                                .background(SearchCategoryOverlay)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) {
                                    setExpanded(false)
                                },
                        )
                    }
                }
            }
        }
        // A short vertical line at the end of the row, drawn after the header box so it stays to
        // the header's right.
        VerticalDivider(
            modifier = Modifier
                .height(16.dp)
                .width(1.dp),
            color = Color(0xFFE5E7EB),
        )
    }
}
