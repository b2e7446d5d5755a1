/*
 * Pins how failed API calls become the texts screens show, and how message lists with loose shapes
 * are read. http() wraps a JSON error body with a status in a retrofit HttpException, the form
 * that mapHttpFailureMessage, its extension form and toApiException read. parseMessageListData is
 * given raw JSON trees whose field names and value types differ from row to row.
 */
package com.telrelia.app.data.api

import android.app.Application
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiErrorMessagesTest {
    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    // Error texts the screens show: a known business code wins, a server sentence is shown as is,
    // raw status lines and snake_case codes fall back to the caller's text.
    @Test
    fun failuresMapToUserFacingText() {
        val changed = """{"status":409,"message":"refund changed","data":{"error":"refund_changed"}}"""
        assertEquals("退款单已更新，请刷新后操作", mapHttpFailureMessage(http(409, changed), "操作失败"))
        // The same 409 body gives different wording by hint: the plain call gives the refresh text
        // and RefundStaleHint.GoBack the go-back text.
        assertEquals("退款单已更新，请返回查看后操作", http(409, changed).mapHttpFailureMessage("操作失败", RefundStaleHint.GoBack))
        assertEquals("库存不足", mapHttpFailureMessage(http(400, """{"status":400,"message":"库存不足"}"""), "操作失败"))
        // Both an English status phrase and a snake_case code are refused as display text, so the
        // caller's fallback comes back.
        assertEquals("加载失败", mapHttpFailureMessage(http(404, """{"status":404,"message":"Not Found"}"""), "加载失败"))
        assertEquals("加载失败", mapHttpFailureMessage(http(400, """{"status":400,"message":"bad_param"}"""), "加载失败"))
        // An ApiException already carries display text, which is used in place of the fallback.
        assertEquals("余额不足", mapHttpFailureMessage(ApiException("余额不足", 400), "操作失败"))

        // A multi-account phone answers with the accounts to choose from.
        val select = http(409, """{"status":409,"message":"请选择账号","data":{"need_select_account":1,"accounts":[{"user_id":5,"username":"甲"},{"user_id":6,"username":"乙"}]}}""")
            .toApiException("登录失败")
        // The need_select_account flag becomes the error code, and the offered accounts are kept
        // in order by user_id.
        assertEquals("need_select_account", select.errorCode)
        assertEquals(listOf(5, 6), select.phoneAccounts!!.items.map { it.user_id })
    }

    // J28: the lenient message list reader (wrapped list, paging cursor, related links, times, flags).
    @Test
    fun messageListReadsLooseShapes() {
        val root = Json.parseToJsonElement(
            """{"data":{"rows":[
                {"msg_id":7,"subject":"订单","body":"已发货","related_type":6,"related_id":"12","create_time":1700000000,"is_read":"1"},
                {"id":"8","title":"","link_type":"info","link_id":3,"created_at":"2024-01-02 03:04:05","read":0},
                {"title":"no id"}],
              "next_since_id":"8"}}""",
        )
        // Rows sit under data.rows here; the row with no id is dropped, so two items remain.
        val data = parseMessageListData(root as JsonElement)
        assertEquals(listOf("7", "8"), data.list.map { it.id })
        val order = data.list[0]
        // related_type 6 reads as the order link, and the string related_id "12" as the number 12.
        assertEquals("order" to 12, order.link_type to order.link_id)
        // create_time is in seconds and is scaled to milliseconds: 1700000000 × 1000.
        assertEquals(1_700_000_000_000L, order.created_at)
        // is_read given as the string "1" counts as read.
        assertTrue(order.read)
        val info = data.list[1]
        // An empty title falls back to the default title.
        assertEquals("系统消息", info.title)
        assertEquals("info" to 3, info.link_type to info.link_id)
        assertFalse(info.read)
        // With the cursor "8" there is more to load; the last check reads "-1" with an empty list
        // as the end.
        assertEquals("8", data.since_id)
        assertTrue(data.has_more)
        assertFalse(parseMessageListData(Json.parseToJsonElement("""{"list":[],"since_id":"-1"}""")).has_more)
    }
}
