package com.telrelia.app.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import com.telrelia.app.data.repository.HomeRepository
import com.telrelia.stub.Info
import com.telrelia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        // 20 older supply listings: the supply feed then has a second page (stub pages hold 20).
        repeat(20) { k ->
            StubServer.store.infos[100 + k] =
                Info(info_id = 100 + k, user_id = 1, title = "批量货品$k", updated_at = "2024-01-01 00:00:00")
        }
    }

    // J01, J02, J04: the feed shows the index and pages on scroll; the home tab hosts the company
    // and quote panels. Signed out, a company's 收藏 asks for login (not the 同城 tab), and a
    // listing card in a company row opens that listing. The home list opens on its ad row, which
    // fills a 470dp-high window.
    @Test
    @Config(qualifiers = "h800dp")
    fun homeFeedPagesOnScrollAndHostsCompanyAndQuotePanels() {
        val opened = mutableListOf<String>()
        compose.setContent {
            HomeScreen(
                onCardClick = { id, source -> opened += "info:$id:$source" },
                onLocation = { opened += "location" },
                cityName = "",
                onTabSelected = {},
                onTabLocation = {},
                onRefresh = {},
                onSearch = { _, _ -> },
                onSearchResult = { _, _ -> },
                onShowQuoteHistory = { opened += "quote:$it" },
                onMerchant = { id, source -> opened += "company:$id:$source" },
                onMerchantHomepage = {},
                onAppLink = { _, _ -> },
                onNeedLogin = { opened += "login" },
                vm = HomeViewModel(HomeRepository()),
            )
        }
        compose.waitForText("出售光亮铜 10吨")
        compose.onNodeWithText("废金属").assertExists()
        assertTrue(compose.onAllNodesWithText("批量货品0").fetchSemanticsNodes().isEmpty())
        compose.onAllNodesWithText("出售光亮铜 10吨").onFirst().performScrollTo().performClick()

        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("出售光亮铜 10吨")))
            .performScrollToKey("waterfall_footer_anchor")
        compose.waitForText("批量货品0")

        compose.onAllNodesWithText("企业").onFirst().performClick()
        compose.waitForText("华东再生资源有限公司")
        compose.onAllNodesWithText("收藏").onFirst().performClick()
        compose.onAllNodesWithText("求购废钢 100吨").onFirst().performClick()
        compose.onAllNodesWithText("华东再生资源有限公司").onFirst().performClick()
        compose.onAllNodesWithText("行情").onFirst().performClick()
        compose.waitForText("1#光亮铜")
        compose.onNodeWithText("1#光亮铜").performClick()
        assertEquals(listOf("info:1:home", "login", "info:2:home_company", "company:1:home_company", "quote:1"), opened)
    }

    // Paging: one request per cursor, no repeated listing, and no request past the end; a category
    // visited before comes back from the cache.
    @Test
    fun feedPagingAndCategoryCache() {
        val vm = HomeViewModel(HomeRepository())
        compose.waitFor { vm.state.value.initialLoadComplete }
        assertEquals(20, vm.state.value.items.size)
        assertTrue(vm.state.value.hasMore)

        vm.loadMore()
        vm.loadMore()
        compose.waitFor { !vm.state.value.loadingMore && vm.state.value.items.size > 20 }
        val ids = vm.state.value.items.map { it.info_id }
        assertEquals(23, ids.size)
        assertEquals(ids.size, ids.toSet().size)
        assertFalse(vm.state.value.hasMore)
        vm.loadMore()
        assertFalse(vm.state.value.loadingMore)

        vm.selectHomeCategory(1)
        compose.waitFor { !vm.state.value.loading }
        assertEquals(setOf(1, 5), vm.state.value.items.map { it.info_id }.toSet())
        vm.selectHomeCategory(null)
        // Restored at once, with the second page still there.
        assertEquals(ids, vm.state.value.items.map { it.info_id })
    }
}
