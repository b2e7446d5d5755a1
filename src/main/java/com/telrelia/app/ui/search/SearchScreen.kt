/*
 * Renders a search page with three parts: a header holding the keyword field and category picker,
 * a row of search-history chips, and a ranked hot-search list, all drawn from SearchViewModel's
 * state. The selected category is Compose state, seeded from the coerced route type and copied
 * into the model through setSearchType. Each search path runs a model call in the screen's
 * coroutine scope: a typed submit, a history chip or a hot item. Only a non-null keyword reaches
 * onSearch, together with the current category's route type and a tag naming where the search came
 * from. System back and the header's back button share one handler.
 */
package com.telrelia.app.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telrelia.app.R
import com.telrelia.app.ui.components.AppToast

import kotlinx.coroutines.launch

/**
 * The viewModel key joins all four initial arguments, so each distinct combination gets its own
 * SearchViewModel and its initializer runs only when that key has no model yet. For example,
 * keyword "math", type 2, cityId null and slug "" give the key "math-2-null-". The initializer
 * passes the route type already coerced with the city-filter flag.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onSearch: (String, Int, String?) -> Unit,
    initialKeyword: String = "",
    initialType: Int = SearchCategory.All.routeType,
    initialCityId: Long? = null,
    initialSubcategorySlug: String? = "",
    model: SearchViewModel = viewModel(
        key = "$initialKeyword-$initialType-$initialCityId-$initialSubcategorySlug",
        initializer = {
            SearchViewModel(
                initialPlaceholder = initialKeyword,
                initialType = SearchCategory.coerceRouteType(initialType, SearchCategory.hasCityFilter(initialCityId)),
            )
        },
    ),
) {
    // collectAsState recomposes the screen each time the model publishes a new state, so the
    // keyword, placeholder, history and hot list always reflect its latest value.
    val state by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val hasCityFilter = SearchCategory.hasCityFilter(initialCityId)
    // The remember is keyed on initialType and hasCityFilter, so a change to either throws away
    // the user's pick and reseeds the category from the coerced route type.
    var selectedCategory by remember(initialType, hasCityFilter) {
        mutableStateOf(SearchCategory.fromRouteType(SearchCategory.coerceRouteType(initialType, hasCityFilter)))
    }

    // This effect has the same keys as the remember above and also runs on first composition. It
    // keeps the model's search type matching the displayed category whenever those inputs change.
    LaunchedEffect(initialType, hasCityFilter) {
        val routeType = SearchCategory.coerceRouteType(initialType, hasCityFilter)
        selectedCategory = SearchCategory.fromRouteType(routeType)
        model.setSearchType(routeType)
    }

    // The same handler object serves both the system back gesture and the header's back button, so
    // both take one path.
    val backHandler = rememberSearchBackHandler(onBack = onBack)
    BackHandler(onBack = backHandler)

    Scaffold(
        containerColor = Color(0xFFF5F6F8),
        topBar = {
            val headerKeyword = state.keyword
            val placeholder = state.placeholder
            SearchPageHeader(
                onBack = backHandler,
                keyword = headerKeyword,
                onKeywordChange = model::setKeyword,
                onSearch = {
                    scope.launch {
                        // commitSearch runs inside the launched coroutine. A null result shows a
                        // toast asking for a keyword and skips navigation. selectedCategory is
                        // read through its state delegate when the search fires, so the category
                        // chosen most recently is the one used.
                        val keyword = model.commitSearch()
                        if (keyword == null) AppToast.show("请输入关键词") else {
                            onSearch(
                                keyword,
                                selectedCategory.routeType,
                                "search_input",
                            )
                        }
                    }
                },
                selectedCategory = selectedCategory,
                onCategorySelected = {
                    selectedCategory = it
                    model.setSearchType(it.routeType)
                },
                placeholder = placeholder,
                autoFocus = true,
                hasCityFilter = hasCityFilter,
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp),
        ) {
            Column(modifier = Modifier.padding(top = 4.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "搜索历史",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF222222),
                    )
                    Image(
                        painter = painterResource(R.drawable.ic_trash),
                        contentDescription = "清空历史",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable { model.clearHistory() },
                    )
                }
                // The history section keeps its title and trash icon even when state.history is
                // empty. In that case this FlowRow simply lays out nothing.
                FlowRow(
                    modifier = Modifier.padding(top = 9.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    state.history.forEach { item ->
                        SearchTagChip(item) {
                            // A history chip goes through quickSearch rather than commitSearch. If
                            // it returns null, nothing happens: no toast and no navigation. The
                            // "search_history" tag tells this source apart from typed and hot
                            // searches.
                            scope.launch {
                                model.quickSearch(item)?.let { keyword ->
                                    onSearch(keyword, selectedCategory.routeType, "search_history")
                                }
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.padding(top = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "大家都在搜",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFF222222),
                    )
                    Image(
                        painter = painterResource(R.drawable.ic_fire),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 3.dp)
                            .size(14.dp),
                    )
                }
                // The white card is drawn even when hotList is empty, leaving only its 4.dp
                // vertical padding.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp),
                    shape = RoundedCornerShape(7.dp),
                    color = Color.White,
                    shadowElevation = 0.dp,
                ) {
                    Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        val hotItems = state.hotList
                        hotItems.forEachIndexed { index, item ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(38.dp)
                                    .clickable {
                                        scope.launch {
                                            // Hot items follow the same null-skipping quickSearch
                                            // path as history chips but report "search_hot". The
                                            // coroutine belongs to rememberCoroutineScope, so it
                                            // is cancelled if the screen leaves composition.
                                            model.quickSearch(item)?.let { keyword ->
                                                onSearch(keyword, selectedCategory.routeType, "search_hot")
                                            }
                                        }
                                    },
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Ranks are 1-based: index 0 shows "1". Only the first three rows
                                // (indices 0 to 2) get the red number, and later rows are grey.
                                Text(
                                    text = "${index + 1}",
                                    modifier = Modifier.width(14.dp),
                                    color = if (index < 3) Color(0xFFE60012) else Color(0xFFC7C7C7),
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center,
                                )
                                Text(
                                    text = item,
                                    modifier = Modifier.padding(start = 7.dp),
                                    color = Color(0xFF222222),
                                    fontSize = 15.sp,
                                )
                            }
                            // A divider follows every row except the last, so five items
                            // (lastIndex 4) get four dividers, after indices 0 to 3.
                            if (index < hotItems.lastIndex) {
                                HorizontalDivider(
                                    thickness = 0.5.dp,
                                    color = Color(0xFFF1F1F1),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Modifier order sets the chip's shape. The background is applied before the padding, so the
 * rounded fill covers the padded area. The padding comes after clickable, so the whole padded chip
 * responds to taps, not just the text.
 */
@Composable
private fun SearchTagChip(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .background(Color(0xFFEEF0F3), RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        color = Color(0xFF333333),
        fontSize = 13.sp,
    )
}
