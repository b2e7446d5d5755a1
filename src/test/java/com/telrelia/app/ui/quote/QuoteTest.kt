/*
 * Drives the quote board and the quote history screen against the stub server. Each screen gets a
 * real view model over QuoteRepository, and waitForText waits until the asynchronous loads put the
 * expected text on screen.
 */
package com.telrelia.app.ui.quote

import androidx.activity.ComponentActivity
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telrelia.app.data.repository.QuoteRepository
import com.telrelia.app.ui.home.waitForText
import com.telrelia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuoteTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * The stub is started and then reset before every test, so each test begins from the stub's
     * seeded quotes, whatever an earlier test changed.
     */
    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
    }

    // J02: the board lists the first grid's prices by market and switches grids.
    @Test
    fun quoteBoardListsPricesAndSwitchesGrid() {
        // Collects the id that each item click hands to onItemClick.
        val opened = mutableListOf<Int>()
        compose.setContent {
            QuotePanel(
                listScrollState = rememberScrollState(),
                onItemClick = { opened += it },
                vm = QuoteViewModel(QuoteRepository()),
            )
        }
        compose.waitForText("1#光亮铜")
        compose.onNodeWithText("上海").assertExists()
        compose.onNodeWithText("69400").assertExists()
        // Plastics items are absent until the 塑料 grid is picked, which shows that only the first
        // grid loads at first.
        assertTrue(compose.onAllNodesWithText("PET白瓶片").fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("塑料").performClick()
        compose.waitForText("PET白瓶片")
        compose.onNodeWithText("PET白瓶片").performClick()
        // The click reports the stub's id for this item, 4.
        assertEquals(listOf(4), opened)
    }

    // J03: the history screen shows the quote's stats and reloads for another span.
    @Test
    fun historyChartShowsStatsAndSwitchesSpan() {
        compose.setContent {
            QuoteHistoryScreen(id = 1, onBack = {}, model = QuoteHistoryViewModel(1, QuoteRepository()))
        }
        // The month span comes first, so its stats label appears once the history has loaded.
        compose.waitForText("月最高价")
        assertTrue(compose.onAllNodesWithText("1#光亮铜").fetchSemanticsNodes().isNotEmpty())
        assertTrue(compose.onAllNodesWithText("69500").fetchSemanticsNodes().isNotEmpty())
        // Picking 近半年 reloads the history, and the stats label changes to the half-year wording.
        compose.onNodeWithText("近半年").performClick()
        compose.waitForText("半年最高价")
    }
}
