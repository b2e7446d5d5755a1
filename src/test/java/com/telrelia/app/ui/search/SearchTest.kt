/*
 * Covers search in two ways. The first test drives SearchScreen and then SearchResultScreen,
 * switching between them through Compose state. The second calls the result and input view models
 * directly. Both tests read the app's search history store, which is cleared before each test
 * together with the stub reset, so the history assertions see only keywords searched within that
 * test.
 */
package com.telrelia.app.ui.search

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.home.waitFor
import com.telrelia.app.ui.home.waitForText
import com.telrelia.stub.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Read through the app instance each time it is used, so the test and the screens share one
     * store.
     */
    private val history get() = TelreliaApp.instance.searchHistoryStore

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        runBlocking { history.clear() }
    }

    // J07: hot words, a typed search, results grouped on 全部 and narrowed by tab, and the keyword
    // kept in the history shown on return.
    @Test
    fun searchShowsResultsByCategoryAndKeepsHistory() {
        // submitted is a plain variable, while onResults is Compose state. The onSearch callback
        // sets submitted before flipping onResults, so the recomposition that the flip triggers
        // already reads the new triple.
        var submitted: Triple<String, Int, String?>? = null
        var onResults by mutableStateOf(false)
        compose.setContent {
            val s = submitted
            if (!onResults || s == null) {
                SearchScreen(onBack = {}, onSearch = { k, t, src -> submitted = Triple(k, t, src); onResults = true })
            } else {
                SearchResultScreen(
                    q = s.first, type = s.second, onBack = { onResults = false },
                    onInfoClick = {}, onCompanyClick = {}, onUserClick = {}, onQuoteClick = {}, onSelectRegion = {},
                )
            }
        }
        // The hot word appearing shows that the search page has loaded before any typing starts.
        compose.waitForText("黄板纸")
        compose.onNode(hasSetTextAction()).performTextInput("铜")
        compose.onNodeWithText("搜索").performClick()
        compose.waitFor { onResults }
        // A typed search opens on the All category and is tagged with the "search_input" source.
        assertEquals(Triple("铜", SearchCategory.All.routeType, "search_input"), submitted)

        compose.waitForText("出售光亮铜 10吨")
        // onFirst is needed because 行情 can appear on more than one node.
        compose.onAllNodesWithText("行情").onFirst().performClick()
        compose.waitForText("1#光亮铜")
        // The 行情 tab keeps only quote results, so the listing disappears.
        assertTrue(compose.onAllNodesWithText("出售光亮铜 10吨").fetchSemanticsNodes().isEmpty())

        // Back on the search page the keyword shows in the field and as a history chip.
        onResults = false
        // The keyword shows on exactly two nodes, the input field and the history chip.
        compose.waitFor { compose.onAllNodesWithText("铜").fetchSemanticsNodes().size == 2 }
        assertEquals(listOf("铜"), runBlocking { history.historyFlow.first() })
    }

    // Filters: a city drops the quote category and quote results; without it they come back.
    // History: a blank keyword searches a suggested placeholder once; after that it asks for input.
    @Test
    fun cityFilterAndPlaceholderSearch() {
        // A city filter rules out quotes, so asking for the Quote type with city 310100 starts the
        // model on All instead.
        val vm = SearchResultViewModel("铜", SearchCategory.Quote.routeType, 310100L, "上海市")
        assertEquals(SearchCategory.All.routeType, vm.state.value.searchType)
        vm.refresh()
        compose.waitFor { !vm.state.value.loading }
        // Only listing 1 matches 铜 in Shanghai, and no quote results come back while the city
        // filter is on.
        assertEquals(listOf(1), vm.state.value.infoItems.map { it.info_id })
        assertTrue(vm.state.value.quoteItems.isEmpty())
        // Switching to Quote is ignored while the city filter is still on.
        vm.setSearchType(SearchCategory.Quote.routeType)
        assertEquals(SearchCategory.All.routeType, vm.state.value.searchType)

        // Clearing the city with null and an empty name reloads the results, which is why the next
        // line waits for loading to end.
        vm.setCityFilter(null, "")
        compose.waitFor { !vm.state.value.loading }
        assertEquals(listOf(1), vm.state.value.quoteItems.map { it.price_futures_id })
        vm.setSearchType(SearchCategory.Quote.routeType)
        assertEquals(SearchCategory.Quote.routeType, vm.state.value.searchType)
        compose.waitFor { !vm.state.value.loading }

        // With an empty keyword the first commit searches the placeholder and returns it. After
        // setKeyword("") the next commit returns null.
        val input = SearchViewModel(initialPlaceholder = "废铝")
        assertEquals("废铝", runBlocking { input.commitSearch() })
        input.setKeyword("")
        assertNull(runBlocking { input.commitSearch() })
        // The newer 废铝 comes ahead of 铜, which the result model searched earlier in this test.
        assertEquals(listOf("废铝", "铜"), runBlocking { history.historyFlow.first() })
    }
}
