/*
 * Tests the location screens against a freshly reset StubServer. The nearby tab filters listings
 * and companies by the given city code and by its supply, purchase and company tabs. The region
 * picker steps from provinces to a province's cities. The map picker loads a local host page into
 * a WebView and takes the chosen point back through a JavaScript bridge. Navigation callbacks
 * append tagged entries to a list, so the final assertion checks both which targets opened and
 * their order.
 */
package com.telrelia.app.ui.location

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telrelia.app.ui.home.waitFor
import com.telrelia.app.ui.home.waitForText
import com.telrelia.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun stub() {
        StubServer.start()
        StubServer.reset()
    }

    /**
     * Matches whole text only, so a node must carry exactly this title to count as present.
     */
    private fun absent(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    // J05: the nearby tab lists the city's supply, purchase and companies.
    @Test
    fun nearbyTabListsByCity() {
        val opened = mutableListOf<String>()
        compose.setContent {
            LocationRecommendScreen(
                currentCityName = "上海市",
                currentCityCode = 310100L,
                onRegionPickerClick = {},
                onKeywordSearch = { _, _ -> },
                onDetailClick = { id, source -> opened += "info:$id:$source" },
                onCompanyClick = { id, source -> opened += "company:$id:$source" },
                onUserClick = {},
                onLoginClick = {},
                onHomeClick = {},
                viewModel = LocationRecommendViewModel(),
            )
        }
        // With city code 310100 the supply tab shows the copper listing, while the PET listing and
        // the purchase listing are not shown.
        compose.waitForText("出售光亮铜 10吨")
        assertTrue(absent("PET瓶片 白色 20吨"))
        assertTrue(absent("求购废钢 100吨"))
        compose.onNodeWithText("出售光亮铜 10吨").performClick()
        // The purchase listing appears only after switching to this tab.
        compose.onNodeWithText("求购").performClick()
        compose.waitForText("求购废钢 100吨")
        compose.onAllNodesWithText("企业").onFirst().performClick()
        compose.waitForText("华东再生资源有限公司")
        // The company tab lists the East China company but not the Guangzhou one.
        assertTrue(absent("广州绿源回收站"))
        compose.onAllNodesWithText("华东再生资源有限公司").onFirst().performClick()
        // The listing click is tagged with the source location, and the company click with
        // location_company.
        assertEquals(listOf("info:1:location", "company:1:location_company"), opened)
    }

    // J06: provinces, then a province's cities; the picked city comes back with both codes.
    @Test
    fun regionPickerSetsTheCity() {
        var picked: PickedRegion? = null
        compose.setContent {
            RegionPickerScreen(onBack = {}, onRegionSelected = { picked = it }, viewModel = RegionPickerViewModel())
        }
        compose.waitForText("广东省")
        compose.onNodeWithText("广东省").performClick()
        // This waits until the province's city list has loaded before tapping a city in it.
        compose.waitForText("深圳市")
        compose.onNodeWithText("广州市").performClick()
        compose.waitFor { picked != null }
        // The result carries both codes and both names: province 440000 and city 440100.
        assertEquals(PickedRegion(440000L, "广东省", 440100L, "广州市"), picked)
    }

    // J25: a point the page reports through the bridge is handed back on confirm, with its region
    // read from the address.
    @Test
    fun mapPickerHandsBackThePickedPoint() {
        var confirmed: PickedLocation? = null
        compose.setContent {
            LocationPickerScreen(
                initialLatitude = 31.19,
                initialLongitude = 121.7,
                onCancel = {},
                onConfirm = { confirmed = it },
                tencentKey = "test-key",
            )
        }
        // The WebView is created during composition, not at setContent, so the test polls the view
        // tree for it.
        compose.waitFor { findWebView(compose.activity.window.decorView) != null }
        val webView = findWebView(compose.activity.window.decorView)!!
        val page = shadowOf(webView).lastLoadedUrl
        // The picker page is served from the app-assets host, with the real map page passed as its
        // src parameter.
        assertTrue(page, page.startsWith("https://appassets.androidplatform.net/assets/location/picker_host.html?src="))
        // The src value is percent-encoded, so coord=31.19,121.7 appears as coord%3D31.19%2C121.7.
        assertTrue(page.contains("coord%3D31.19%2C121.7"))
        // The host page must exist in assets and be non-empty.
        compose.activity.assets.open("location/picker_host.html").use { assertTrue(it.read() > 0) }

        // The test cannot see the bridge object's type, so it calls onLocationPick by reflection,
        // as the page would.
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("onLocationPick", String::class.java).invoke(
            bridge,
            """{"module":"locationPicker","latlng":{"lat":31.19,"lng":121.7},""" +
                """"poiname":"川沙路100号","poiaddress":"上海市浦东新区川沙路100号","cityname":"上海市"}""",
        )
        // The pick is applied on the main looper, so the looper is drained before confirm is
        // tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.onNodeWithText("确定").performClick()
        compose.waitFor { confirmed != null }
        // The JSON has no province or district fields. The result gets 上海市 for both city and
        // province, and 浦东新区 taken from poiaddress.
        assertEquals(
            PickedLocation(31.19, 121.7, "上海市浦东新区川沙路100号", "上海市", "上海市", "浦东新区"),
            confirmed,
        )
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
