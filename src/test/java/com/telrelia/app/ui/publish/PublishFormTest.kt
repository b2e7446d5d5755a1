package com.telrelia.app.ui.publish

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PublishFormTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        // The stub's mock token stands for user 1, who owns listing 1 ("出售光亮铜 10吨").
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__") }
    }

    /** Moves the main looper along until [condition] holds (the models resume on the main thread). */
    private fun awaitMain(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    private fun toastIs(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        AppToast.message.value == text
    }

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J13: pick "supply", the new form names the missing title, then a listing opened for editing
    // is saved through the same form.
    @Test
    fun pickSupplyShowsFormErrorsAndSavesAnEdit() {
        var route by mutableStateOf("select")
        var published = 0
        compose.setContent {
            when (route) {
                "select" -> PublishSelectScreen(onBack = {}, onNavigate = { route = "new$it" })
                "new0" -> PublishFormScreen(infoType = 0, onBack = {}, onPublished = {})
                else -> PublishFormScreen(
                    infoType = 0,
                    infoId = 1,
                    onBack = {},
                    onPublished = { published++ },
                    model = viewModel(key = "edit1", factory = PublishFormViewModelFactory(0, 1)),
                )
            }
        }
        compose.onNodeWithText("发供应").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("立即发布").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("发供应").assertExists()
        compose.onNodeWithText("立即发布").performClick()
        toastIs("请输入标题")
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("废铜 5吨")
        compose.onNodeWithText("立即发布").performClick()
        toastIs("请上传图片或视频")

        route = "edit1"
        compose.waitUntil(10_000) { compose.onAllNodesWithText("出售光亮铜 10吨").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("废金属 / 废铜").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("出售光亮铜 12吨")
        compose.onNodeWithText("立即发布").performClick()
        toastIs("保存成功")
        assertEquals(1, published)
        assertEquals("出售光亮铜 12吨", StubServer.store.infos.getValue(1).title)
    }

    // The form's rules: required title and category, numeric input, the price range, the edit sent
    // with the listing's version as If-Match (a stale version is refused), then required media.
    @Test
    fun formRulesAndEditWithIfMatch() {
        val vm = PublishFormViewModel(infoType = 0, editInfoId = 1)
        awaitMain { vm.state.value.title.isNotEmpty() && vm.state.value.regions.isNotEmpty() && !vm.state.value.loadingCategories }
        val loaded = vm.state.value
        assertEquals("10", loaded.quantity)
        assertEquals(listOf(310115L), loaded.regions.map { it.cityCode })
        fun submitError() = runBlocking { vm.submit() }.exceptionOrNull()?.message

        vm.updateTitle("  ")
        assertEquals("请输入标题", submitError())
        vm.updateTitle("出售光亮铜 12吨")
        vm.pickCategories(emptyList(), emptyMap())
        assertEquals("请选择类目", submitError())
        vm.pickCategories(listOf(11, 11, 0), emptyMap())
        assertEquals(listOf(11) to "废金属 / 废铜", vm.state.value.categoryIds to vm.state.value.categoryLabel)

        // Typing keeps "12." and clears letters; too many decimals are refused and leave the value.
        assertNull(vm.updateQuantity("12."))
        assertEquals("12.", vm.state.value.quantity)
        assertNotNull(vm.updateQuantity("1a"))
        assertEquals("", vm.state.value.quantity)
        assertEquals("最低价小数最多3位", vm.updatePriceMin("1.2345"))
        assertEquals("68000", vm.state.value.priceMin)
        assertEquals("最低价须低于最高价", vm.updatePriceMin("80000", strict = true))
        assertEquals("最低价须低于最高价", submitError())
        assertNull(vm.updatePriceMin("68000.5", strict = true))

        assertTrue(runBlocking { vm.submit() }.isSuccess)
        val saved = StubServer.store.infos.getValue(1)
        assertEquals("出售光亮铜 12吨", saved.title)
        assertEquals(68000.5, saved.price_min)
        assertNull(saved.quantity)
        assertEquals(listOf(310115L), saved.city_codes)

        // The model still holds the version it loaded, which the save above replaced.
        vm.updateTitle("改过的标题")
        assertTrue(submitError().orEmpty().contains("已被修改"))
        assertEquals("出售光亮铜 12吨", StubServer.store.infos.getValue(1).title)

        vm.removeImage(0)
        assertEquals("请上传图片或视频", submitError())
    }

    // J13's media grid: a cell touched before more images came in is dropped on a slot among the
    // new ones.
    @Test
    fun imageDragReachesSlotsOfImagesAddedLater() {
        var images by mutableStateOf(listOf(PublishImageItem(remoteUrl = "https://x/1.png")))
        val moves = mutableListOf<Pair<Int, Int>>()
        compose.setContent {
            PublishMediaUploadGrid(
                images = images, videos = emptyList(), showImageAdd = true, showVideoAdd = true,
                onRemoveImage = {}, onMoveImage = { from, to -> moves += from to to }, onPreviewImage = {},
                onRemoveVideo = {}, onMoveVideo = { _, _ -> }, onPreviewVideo = {}, onPickImages = {}, onPickVideo = {},
            )
        }
        // A first tap on the cell (it opens the preview) starts its gesture handling.
        compose.onRoot().performTouchInput { click(Offset(30.dp.toPx(), 30.dp.toPx())) }
        compose.waitForIdle()
        images = images + PublishImageItem(remoteUrl = "https://x/2.png") + PublishImageItem(remoteUrl = "https://x/3.png")
        compose.waitForIdle()
        // Cells are 61dp with 7dp gaps: two slots right of the first cell is the third image.
        compose.onRoot().performTouchInput {
            down(Offset(30.dp.toPx(), 30.dp.toPx()))
            advanceEventTime(1_000)
            moveBy(Offset(136.dp.toPx(), 0f))
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(0 to 2), moves)
    }
}
