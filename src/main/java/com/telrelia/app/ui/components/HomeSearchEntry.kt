/*
 * Draws a home-screen search bar: a category selector, a keyword area and a search icon inside one
 * bordered 36dp row. Keywords are trimmed and blank ones dropped, with the hint used when none
 * remain. An index state moves through them on a timer and drives a vertical slide animation when
 * there is more than one. Both the text area and the icon pass the keyword now shown and the
 * category to caller callbacks. The row can also report its bounds in root coordinates on every
 * layout pass.
 */
package com.telrelia.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.R
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.ui.search.SearchCategorySelector
import kotlinx.coroutines.delay

/**
 * Wait in milliseconds before each advance of the rotating keyword.
 */
private const val KeywordRotateIntervalMs = 3000L
private val SearchHintColor = Color(0xFFD4D4D4)
/**
 * This is far larger than half the 36dp height, so RoundedCornerShape clamps it and the ends
 * become fully round.
 */
private val SearchPillCornerRadius = 999.dp
private val SearchRectCornerRadius = 8.dp

/**
 * onSearchClick defaults to onEntryClick, so unless it is given, the icon and the text area
 * trigger the same action.
 */
@Composable
fun HomeSearchEntry(
    category: SearchCategory,
    onCategoryChange: (SearchCategory) -> Unit,
    onEntryClick: (String, SearchCategory) -> Unit,
    modifier: Modifier = Modifier,
    onSearchClick: (String, SearchCategory) -> Unit = onEntryClick,
    keywords: List<String> = emptyList(),
    hint: String = category.hint,
    borderColor: Color = Color(0xFFE0E0E0),
    rectangular: Boolean = false,
    cornerRadius: Dp = if (rectangular) SearchRectCornerRadius else SearchPillCornerRadius,
    onBoundsChanged: ((Rect) -> Unit)? = null,
    categoryEnabled: Boolean = false
) {
    // Example: [" a ", "", "b"] becomes ["a", "b"], and an empty or all-blank list becomes [hint].
    // The result is never empty, which the indexing below relies on.
    val cleanKeywords = remember(keywords, hint) {
        keywords.map { it.trim() }.filter { it.isNotBlank() }.ifEmpty { listOf(hint) }
    }
    // Keyed on the list, so a new list gets a fresh state starting at 0.
    var keywordIndex by remember(cleanKeywords) { mutableIntStateOf(0) }
    // coerceIn keeps the read in range; for example, index 2 against a two-item list reads item 1.
    val currentKeyword = cleanKeywords[keywordIndex.coerceIn(cleanKeywords.indices)]
    val shape = RoundedCornerShape(cornerRadius)

    // Also sets the index back to 0 whenever the list changes.
    LaunchedEffect(cleanKeywords) {
        keywordIndex = 0
    }

    // Rotate through the keywords while there is more than one
    LaunchedEffect(cleanKeywords) {
        // A single keyword, including the hint fallback, never rotates, so the effect ends here.
        if (cleanKeywords.size <= 1) return@LaunchedEffect
        while (true) {
            delay(KeywordRotateIntervalMs)
            // Wraps by modulo: with three keywords the index runs 0, 1, 2, 0. The loop is
            // cancelled and restarted whenever the list key changes.
            keywordIndex = (keywordIndex + 1) % cleanKeywords.size
        }
    }

    // onGloballyPositioned sits before clip and padding, so the reported rectangle covers the full
    // row with the caller's modifier and height applied.
    Row(
        modifier = modifier
            .height(36.dp)
            .onGloballyPositioned { coordinates ->
                onBoundsChanged?.invoke(coordinates.boundsInRoot())
            }
            .clip(shape)
            .border(1.dp, borderColor, shape)
            .background(Color.White)
            .padding(start = 10.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SearchCategorySelector(
            category = category,
            onCategoryChange = onCategoryChange,
            enabled = categoryEnabled
        )
        // weight(1f) gives this area all the width between the selector and the icon. clipToBounds
        // keeps sliding text from drawing outside the row.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .clipToBounds()
                .clickable { onEntryClick(currentKeyword, category) },
            contentAlignment = Alignment.CenterStart
        ) {
            // With at most one keyword, plain text is shown with no animation.
            if (cleanKeywords.size <= 1) {
                Text(
                    text = currentKeyword,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 8.dp),
                    color = keywordColor(hint, currentKeyword),
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                // The new keyword slides in from below while the old one slides up and out. The
                // 220ms fade-out is shorter than the 280ms slide, so the old text is gone before
                // its movement ends.
                AnimatedContent(
                    targetState = keywordIndex,
                    transitionSpec = {
                        (slideInVertically(animationSpec = tween(280)) { fullHeight -> fullHeight } +
                            fadeIn(animationSpec = tween(280)))
                            .togetherWith(
                                slideOutVertically(animationSpec = tween(280)) { fullHeight -> -fullHeight } +
                                    fadeOut(animationSpec = tween(220))
                            )
                    },
                    label = "home_search_keyword"
                ) { index ->
                    val keyword = cleanKeywords[index.coerceIn(cleanKeywords.indices)]
                    // During a transition the lambda also renders the outgoing index, which may be
                    // past the end of a newly shortened list; the coercion above covers this.
                    Text(
                        text = keyword,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 8.dp),
                        color = keywordColor(hint, keyword),
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
        // Clicking passes whichever keyword is showing at that moment.
        Image(
            painter = painterResource(id = R.drawable.ic_search_home),
            contentDescription = "搜索",
            modifier = Modifier
                .size(24.dp)
                .clickable { onSearchClick(currentKeyword, category) }
        )
    }
}

/**
 * The keyword is grey when it matches the hint and dark otherwise. A real keyword whose text
 * equals the hint is also shown in grey.
 */
private fun keywordColor(hint: String, keyword: String): Color {
    return if (keyword == hint) SearchHintColor else Color(0xFF1F2937)
}
