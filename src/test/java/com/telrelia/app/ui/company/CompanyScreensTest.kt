package com.telrelia.app.ui.company

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.TelreliaApp
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.location.PickedLocation
import com.telrelia.app.ui.location.setPickedLocation
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CompanyScreensTest {
    companion object {
        /** Up before the application's onCreate asks it for /config: a failed call there shows in empty lists' text. */
        @JvmStatic
        @BeforeClass
        fun server() {
            StubServer.start()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.reset()
        signIn(1)
    }

    /** The stub reads "__DEV_MOCK_TOKEN__#u<id>" as user <id>; no saved account stays active. */
    private fun signIn(userId: Int) = runBlocking {
        TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u$userId")
        TelreliaApp.instance.accountStore.clearActive()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // J09 + J10: the company page lists its listings by tab, stores a favorite and dials its
    // contact; the user page lists the user's own listings.
    @Test
    fun companyPageAndUserProfileShowTheirListings() {
        var page by mutableStateOf("company")
        compose.setContent {
            if (page == "company") CompanyScreen(companyId = 2, onBack = {}, onItemClick = {})
            else UserProfileScreen(userId = 2, onBack = {}, onItemClick = {})
        }
        waitFor { shows("广州绿源回收站") && shows("李四") }
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(1)
        waitFor { shows("PET瓶片 白色 20吨", substring = true) && shows("求购黄板纸", substring = true) }
        // The scrolled tab row sits under the transparent top bar, so the tab is clicked through
        // its semantics action.
        compose.onNodeWithText("求购").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { !shows("PET瓶片 白色 20吨", substring = true) }
        assertTrue(shows("求购黄板纸", substring = true))

        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { AppToast.message.value == "收藏成功" }
        assertTrue(StubServer.store.favorites.any { it.user == 1 && it.type == 1 && it.item == 2 })
        // The contact row lies below the small test window, so it is clicked the same way.
        compose.onAllNodesWithText("联系").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shows("13800000002") && shows("拨打") }

        page = "user"
        waitFor { shows("李四") && shows("PET瓶片 白色 20吨", substring = true) }
    }

    // J04: the company directory filters by type and region and toggles a favorite.
    @Test
    fun companyPanelFiltersByTypeAndRegionAndTogglesFavorite() {
        compose.setContent {
            CompanyListPanel(
                listState = rememberLazyListState(),
                onOpenCompany = {},
                onMainSwipeNext = {},
                onMainSwipePrev = {},
                canMainSwipeNext = { false },
                canMainSwipePrev = { false },
            )
        }
        waitFor { shows("华东再生资源有限公司") && shows("贸易商") }
        compose.onNodeWithText("加工厂").performClick()
        waitFor { shows("暂无企业") && !shows("华东再生资源有限公司") }
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("全国").performClick()
        compose.onNodeWithText("广东省").performClick()
        waitFor { shows("广州绿源回收站") && !shows("华东再生资源有限公司") }

        compose.onNodeWithText("收藏").performClick()
        waitFor { AppToast.message.value == "收藏成功" }
        assertTrue(StubServer.store.favorites.any { it.user == 1 && it.type == 1 && it.item == 2 })
    }

    // J32: a new company without a name shows the form's error; with a name and a picked place it
    // is submitted; an existing company is edited.
    @Test
    fun companyFormAddsAndEditsACompany() {
        signIn(3)
        shadowOf(TelreliaApp.instance as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val handle = SavedStateHandle()
        var mode by mutableStateOf("add")
        var saved = 0
        compose.setContent {
            if (mode == "add") {
                CompanyFormScreen(
                    savedStateHandle = handle,
                    onBack = {},
                    onSaved = { saved++ },
                    onPickLocation = { _, _ ->
                        handle.setPickedLocation(PickedLocation(31.2, 121.5, "上海市徐汇区漕溪路1号", "上海市", "上海市", "徐汇区"))
                    },
                    forceAddMode = true,
                )
            } else {
                CompanyFormScreen(
                    handle, {}, { saved++ }, { _, _ -> },
                    editId = 1,
                    vm = viewModel(key = "edit1", factory = CompanyFormViewModelFactory(editCompanyId = 1)),
                )
            }
        }
        waitFor { shows("提交") }
        compose.onNodeWithText("提交").performClick()
        waitFor { AppToast.message.value == "请填写企业名称" }

        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("新星回收")
        compose.onNodeWithText("详细地址").performClick()
        waitFor { shows("漕溪路1号", substring = true) }
        compose.onNodeWithText("提交").performClick()
        waitFor { saved == 1 }
        val created = StubServer.store.companies.values.single { it.company_name == "新星回收" }
        assertEquals(3, created.creator_id)
        assertEquals("徐汇区", created.district)

        // The form takes the daily volume as a plain number.
        StubServer.store.companies.getValue(1).daily_recycle_amount = "50"
        signIn(1)
        mode = "edit"
        waitFor { shows("华东再生资源有限公司") }
        compose.onNodeWithText("华东再生资源有限公司").performTextReplacement("华东再生资源集团")
        compose.onNodeWithText("保存").performClick()
        waitFor { saved == 2 }
        assertEquals("华东再生资源集团", StubServer.store.companies.getValue(1).company_name)
    }

    // J33 + J34: the creator invites a user, who then accepts the invite and becomes a member.
    @Test
    fun inviteIsSentAndAcceptedByTheInvitee() {
        var page by mutableStateOf("dialog")
        var sent = false
        compose.setContent {
            if (page == "dialog") CompanyInviteDialog(companyId = 1, onDismiss = {}, onSent = { sent = true })
            else CompanyInviteDetailScreen(inviteId = StubServer.store.invites.keys.single(), onBack = {})
        }
        waitFor { shows("请选择职位") }
        compose.onNodeWithText("请选择职位").performClick()
        waitFor { shows("业务员") }
        compose.onNodeWithText("业务员").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("王五")
        compose.onNodeWithText("搜索").performClick()
        waitFor { shows("138****0003") }
        compose.onNodeWithText("138****0003").performClick()
        compose.onNodeWithText("发送邀请").performClick()
        waitFor { sent }

        signIn(3)
        page = "detail"
        waitFor { shows("同意加入") }
        compose.onNodeWithText("同意加入").performClick()
        waitFor { AppToast.message.value == "已加入企业" }
        assertTrue(StubServer.store.members.any { it.company_id == 1 && it.user_id == 3 && it.job_title == 3 })
    }

    // Rules the directory and the form rest on: the distance reads in m below 1 km and is left
    // out without a location, and a save names the first missing field, name before address.
    @Test
    fun distanceLabelAndSaveValidationOrder() {
        assertEquals("距您111m", formatCompanyDistanceKm(31.0, 121.0, 31.001, 121.0))
        assertEquals("距您11.1km", formatCompanyDistanceKm(31.0, 121.0, 31.1, 121.0))
        assertNull(formatCompanyDistanceKm(null, 121.0, 31.1, 121.0))

        val vm = CompanyFormViewModel(addCompany = true)
        waitFor { !vm.state.value.loading }
        assertEquals("请填写企业名称", runBlocking { vm.saveNewCompany() }.exceptionOrNull()?.message)
        vm.updateCompanyName("新星回收")
        assertEquals("请填写详细地址", runBlocking { vm.saveNewCompany() }.exceptionOrNull()?.message)
        assertTrue(StubServer.store.companies.values.none { it.company_name == "新星回收" })

        // An edit form whose company failed to load has no company type, so it sends nothing.
        signIn(1)
        val unloaded = CompanyFormViewModel(editCompanyId = 999)
        waitFor { !unloaded.state.value.loading }
        unloaded.updateCompanyName("新星回收")
        unloaded.applyManualAddress("上海市徐汇区漕溪路1号")
        assertEquals("请选择企业类型", runBlocking { unloaded.saveCompanyEdit() }.exceptionOrNull()?.message)
    }
}
