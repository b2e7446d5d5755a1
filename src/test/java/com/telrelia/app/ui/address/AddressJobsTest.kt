/*
 * Drives the address screens and AddressEditViewModel against the stub server, signed in with a
 * stub token before each test and signed out after it. The UI test swaps AddressEditScreen and
 * AddressListScreen through a Compose state variable, so the callbacks only set that state or keep
 * what was saved or picked. What the server holds is checked by listing addresses through a new
 * AddressRepository. The second test calls the view model and the SavedStateHandle helpers
 * directly.
 */
package com.telrelia.app.ui.address

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.SavedStateHandle
import com.telrelia.app.TelreliaApp
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.api.UserAddressWriteBody
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.home.forgetSession
import com.telrelia.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J24 through AddressEditScreen / AddressListScreen with their view model and AddressRepository. */
@RunWith(RobolectricTestRunner::class)
class AddressJobsTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
        // The token is saved before any screen is composed, so the screens' first requests already
        // carry it.
        runBlocking { TelreliaApp.instance.tokenStore.saveToken("__DEV_MOCK_TOKEN__#u2") }
    }

    /**
     * Each check first moves the paused Robolectric main looper on by 20 ms so posted main-thread
     * work runs; waitUntil gives up after 10 seconds.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    /**
     * Fetching nodes does not assert, so a missing text gives false instead of failing the test.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Toasts are checked through AppToast.message, not through nodes on the screen.
     */
    private fun toast(text: String) = waitFor { AppToast.message.value == text }
    /**
     * Reads the server's list directly and blocking, so the checks see what was stored, not what
     * is shown.
     */
    private fun mine() = runBlocking { AddressRepository().list() }

    @After
    fun signOut() = TelreliaApp.instance.forgetSession()

    // Add (a missing name shows the form's error), edit into the default, pick from the list,
    // then delete from the list.
    @Test
    fun addEditPickSetDefaultAndDelete() {
        // page is snapshot state, so setting it recomposes the content and swaps the screen.
        var page by mutableStateOf("add")
        var saved: UserAddressData? = null
        var picked: UserAddressData? = null
        // editId is plain, not state: it is read only when a page change recomposes, so it is set
        // before page.
        var editId = 0L
        compose.setContent {
            when (page) {
                "add", "edit" -> AddressEditScreen(
                    addressId = editId, selectedState = SavedStateHandle(), onBack = { page = "list" },
                    onLocationPick = { _, _ -> }, onPicked = { saved = it },
                )
                "list" -> AddressListScreen(
                    selectMode = true, onBack = {}, onEdit = {}, onCreate = {}, onSelected = { picked = it },
                )
            }
        }
        waitFor { shows("保存") }
        click("保存")
        // Saving the empty form fails first on the missing name, shown as a toast.
        toast("请填写真实姓名")
        // Text fields are taken in order: name, phone, then the detailed address.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("张三")
        fields[1].performTextInput("13800000002")
        fields[2].performTextInput("北京市朝阳区建国路1号")
        click("保存")
        waitFor { page == "list" }
        // single() also checks that the first save left exactly one address.
        val first = mine().single()
        assertEquals(first.address_id, saved!!.address_id)
        // The stored province and district match the start of the typed address.
        assertEquals("北京市" to "朝阳区", first.province to first.district)

        // A second address, not default, is edited: renamed and made the default.
        val second = runBlocking {
            // The second address is made straight through the repository, so only its edit goes
            // through the screen.
            AddressRepository().create(UserAddressWriteBody("李四", "13800000003", "广东省", "广州市", "天河区", "体育西路2号"), "k2")
        }
        editId = second.address_id
        page = "edit"
        waitFor { shows("李四") }
        // Clearing first replaces the loaded name instead of adding to it.
        compose.onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput("王五") }
        // The default switch may sit below the visible area, so it is scrolled into view before
        // the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        click("保存")
        waitFor { page == "list" }
        // The expected order puts the new default ahead of the address saved earlier.
        assertEquals(listOf("王五" to true, "张三" to false), mine().map { it.name to it.is_default })

        // The list picks a card in select mode; a swipe reveals the delete strip.
        waitFor { shows("王五") }
        click("王五")
        assertEquals(second.address_id, picked!!.address_id)
        // The swipe is on the first address's phone number, which brings out the delete strip of
        // that card.
        compose.onNodeWithText("13800000002").performTouchInput { swipeLeft() }
        compose.onAllNodesWithText("删除")[1].performClick()
        // Deleting asks for confirmation; the address is removed only after confirming.
        waitFor { shows("删除该地址？") }
        click("确定")
        waitFor { !shows("张三") }
        // Only the second address is left on the server.
        assertEquals(listOf(second.address_id), mine().map { it.address_id })
    }

    // The form's rules: phone and region checks, a missing address on edit, and a picked address
    // handed back once.
    @Test
    fun formRulesAndPickHandBack() {
        // Id 0 gives the form for a new address, the same id the add page uses.
        val vm = AddressEditViewModel(0L)
        vm.updateName("张三")
        vm.updatePhone("138-0013-8000")
        // Separators are stripped, leaving the 11 digits.
        assertEquals("13800138000", vm.state.value.phone)
        vm.updatePhone("12345678901")
        // Eleven digits are not enough on their own: this number fails the phone check on save.
        assertEquals("请填写正确的手机号", runBlocking { vm.save() }.exceptionOrNull()?.message)
        vm.updatePhone("13800138000")
        vm.updateDetail("建国路1号")
        // With a valid phone and detail but no region chosen, the save fails on the region.
        assertEquals("请选择所在地区", runBlocking { vm.save() }.exceptionOrNull()?.message)

        val missing = AddressEditViewModel(999L)
        // The stub has no address 999, so loading ends with the not-found error in the state.
        waitFor { !missing.state.value.loading }
        assertEquals("地址不存在", missing.state.value.error)

        val handle = SavedStateHandle()
        handle.setPickedAddress(UserAddressData(address_id = 5, snapshot = " 张三 13800000002 北京市 ", latitude = 39.9))
        val result = handle.consumePickedAddress()!!
        // The snapshot is trimmed into the text; the id and latitude come back, and the field
        // never set is null.
        assertEquals(PickedAddressResult(5, "张三 13800000002 北京市", 39.9, null), result)
        // Reading removes the entry, so a second read gives null and a pick is handed back only
        // once.
        assertNull(handle.consumePickedAddress())
    }
}
