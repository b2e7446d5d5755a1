package com.telrelia.app.ui.mine

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.app.ui.home.waitFor
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MineRulesTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val token = "__DEV_MOCK_TOKEN__#u1"

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        AppToast.clear()
        runBlocking { TelreliaApp.instance.tokenStore.saveToken(token) }
    }

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // Phone rules: the new number may not equal the bound one, back from the second step returns to
    // the first only when a number is bound, and direct binding opens on the second step.
    @Test
    fun changePhoneStepRules() {
        val vm = ChangePhoneViewModel()
        compose.waitFor { vm.state.value.boundPhone == "13800000001" }
        vm.setOldCode("12a3456")
        assertEquals("123456", vm.state.value.oldCode)
        vm.verifyOldPhone()
        compose.waitFor { vm.state.value.step == ChangePhoneStep.BindNew }
        vm.setNewPhone("138-0000-0001")
        vm.sendNewPhoneCode()
        assertEquals("新手机号不能与原手机号相同", AppToast.message.value)
        assertTrue(vm.backFromNewPhone())
        assertEquals(ChangePhoneStep.VerifyOld, vm.state.value.step)

        compose.setContent { ChangePhoneScreen(onBack = {}, onSaved = {}, directBind = true) }
        compose.waitFor { compose.onAllNodesWithText("绑定手机号").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("新手机号").fetchSemanticsNodes().isNotEmpty())
        assertFalse(ChangePhoneViewModel(directBind = true).backFromNewPhone())
    }

    // Mine session and feed rules: a new session shows the saved account at once and then the
    // fetched profile; each info type keeps its own cached page; logging out clears the header.
    @Test
    fun mineSessionAndRecommendCache() {
        val vm = MineViewModel()
        vm.onSessionChanged(token, "u1", SavedAccount(id = "u1", userId = 1, token = token, displayName = "缓存名"))
        assertEquals("缓存名", vm.header.value.user?.username)
        assertTrue(vm.header.value.resolving)
        compose.waitFor { vm.header.value.user?.username == "测试用户" && !vm.recommend.value.loading }
        assertFalse(vm.header.value.resolving)
        val supply = vm.recommend.value.items
        assertTrue(supply.isNotEmpty() && supply.all { it.info_type == 0 })

        vm.selectRecommendInfoType(1)
        compose.waitFor { !vm.recommend.value.loading && vm.recommend.value.infoType == 1 }
        assertTrue(vm.recommend.value.items.all { it.info_type == 1 })
        vm.selectRecommendInfoType(0)
        assertSame(supply, vm.recommend.value.items)

        vm.onSessionChanged("")
        assertNull(vm.header.value.user)
        assertNull(vm.myCompanies.value)
    }
}
