/*
 * The header shared by the search page and the search results page: a back button, then one
 * rounded box holding the category selector and the keyword field, then a 「搜索」 action. The
 * keyword is held by the caller; the placeholder shows while it is empty. The keyboard's search
 * key and the action both call onSearch.
 */
package com.telrelia.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.ui.components.AppBackButton
import com.telrelia.app.ui.components.SearchKeywordClearButton

/**
 * One shared green used for both the text cursor and the 「搜索」 action, so the two stay the same
 * color.
 */
private val SearchHeaderGreen = Color(0xFF11B658)

/**
 * The header keeps no keyword state of its own: the field shows only the keyword the caller passes
 * in, and every edit goes out through onKeywordChange. The placeholder default is read from
 * selectedCategory each time, so switching category changes the hint unless the caller passes a
 * placeholder.
 */
@Composable
fun SearchPageHeader(
    onBack: () -> Unit,
    keyword: String,
    onKeywordChange: (String) -> Unit,
    onSearch: () -> Unit,
    selectedCategory: SearchCategory,
    onCategorySelected: (SearchCategory) -> Unit,
    placeholder: String = selectedCategory.hint,
    autoFocus: Boolean = false,
    hasCityFilter: Boolean = false,
) {
    // remember keeps one FocusRequester across recompositions; it is attached to the text field
    // below, and the effect uses it to raise the keyboard.
    val focusRequester = remember { FocusRequester() }
    // 进入搜索页时直接弹出键盘
    LaunchedEffect(autoFocus) {
        // The effect is keyed on autoFocus, so it runs again only when the flag changes, and does
        // nothing while it is false; runCatching keeps a focus request that cannot be served from
        // throwing out of the effect.
        if (autoFocus) runCatching { focusRequester.requestFocus() }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(end = 12.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppBackButton(onClick = onBack)
        // weight(1f) gives this rounded box all the width left between the back button and the
        // action; at a 36dp height, the 18dp corner radius makes both ends fully round.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(36.dp)
                .background(Color(0xFFF5F6F8), RoundedCornerShape(18.dp))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a city filter the quote category is left out of the list.
            SearchCategorySelector(
                category = selectedCategory,
                onCategoryChange = onCategorySelected,
                hasCity = hasCityFilter,
            )
            // The placeholder and the field share the same CenterStart position in this Box, so
            // the hint sits exactly where typed text begins.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn only while the keyword is empty, and as the first child it
                // lies underneath the field.
                if (keyword.isEmpty()) {
                    Text(placeholder, color = Color(0xFFB0B0B0), fontSize = 14.sp, maxLines = 1)
                }
                // singleLine together with ImeAction.Search gives the keyboard a search key;
                // pressing it and tapping 「搜索」 both reach the same onSearch.
                BasicTextField(
                    value = keyword,
                    onValueChange = onKeywordChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester),
                    textStyle = TextStyle(color = Color(0xFF1F2937), fontSize = 14.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(SearchHeaderGreen),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                )
            }
            // Clearing goes through onKeywordChange(""), so the caller's state stays the only copy
            // of the keyword, and the placeholder comes back on the next composition.
            SearchKeywordClearButton(
                visible = keyword.isNotEmpty(),
                onClear = { onKeywordChange("") },
            )
        }
        // The action calls onSearch whatever the keyword holds; deciding what to do with blank
        // text is up to the caller.
        Text(
            text = "搜索",
            modifier = Modifier
                .clickable(onClick = onSearch)
                .padding(start = 12.dp),
            color = SearchHeaderGreen,
            fontSize = 15.sp,
        )
    }
}
