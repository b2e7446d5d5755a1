/*
 * Builds an ordered list of map deep links and web URLs for one destination and launches the first
 * one that an installed activity accepts. open trims the address and checks the optional
 * coordinates with hasCoord. Only when they pass does it add the four coordinate-based routes,
 * ahead of the name-search and Baidu entries, so precise routing is tried first. Each candidate
 * goes through launch, which turns a missing handler or a refused permission into false so the
 * loop moves on. The return value is null on success and a message for the user otherwise.
 */
package com.telrelia.app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlin.math.abs

/**
 * 办公地址一键导航；坐标可选，没有就退到名称搜索
 *
 * 尝试顺序：
 *   有坐标时：
 *   1. 高德 androidamap://route 路线规划
 *   2. 高德 amapuri://route 路线规划
 *   3. 高德 androidamap://navi 导航
 *   4. 高德通用页 uri.amap.com/navigation
 *   始终：
 *   5. 高德 androidamap://poi 搜索
 *   6. uri.amap.com/search?callnative=1
 *   7. 百度 baidumap://map/direction
 *   8. 全都拉不起 → 返回「请先安装地图软件」
 *
 * startActivity 全程 try/catch，拉不起就试下一条。
 */
object MapNavHelper {

    /**
     * @param address  展示名称；也是无坐标时的搜索词
     * @param latitude  可选，纬度（GCJ-02）
     * @param longitude 可选，经度（GCJ-02）
     * @return null 表示已拉起地图；否则为错误提示
     */
    fun open(
        context: Context,
        address: String,
        latitude: Double? = null,
        longitude: Double? = null,
    ): String? {
        val name = address.trim()
        // A blank or whitespace-only address returns the message before any intent is built.
        if (name.isEmpty()) return "暂无地址"
        // Used as sourceApplication in every Amap link, while the Baidu link's src uses the
        // package name instead.
        val package_ = appLabel(context)
        // False when either value is missing or out of range, e.g. longitude 200.0, which leaves
        // only the three search-style entries in the list.
        val hasCoordinate = hasCoord(latitude, longitude)
        val uris = mutableListOf<String>()

        // The four entries below read latitude and longitude as non-null. The web page's to
        // parameter puts longitude first, e.g. 121.5,31.2,name.
        if (hasCoordinate) {
            // 高德 — 路线规划
            uris.add(
                Uri.Builder()
                    .scheme("androidamap").authority("route").path("/plan/")
                    .appendQueryParameter("sourceApplication", package_)
                    .appendQueryParameter("sname", "我的位置")
                    .appendQueryParameter("dname", name)
                    .appendQueryParameter("dlat", latitude.toString())
                    .appendQueryParameter("dlon", longitude.toString())
                    .appendQueryParameter("dev", "0").appendQueryParameter("t", "0")
                    .build().toString()
            )
            // Same route plan as the previous entry under the amapuri scheme, for handlers
            // registered only for that scheme.
            uris.add(
                Uri.Builder()
                    .scheme("amapuri").authority("route").path("/plan/")
                    .appendQueryParameter("sourceApplication", package_)
                    .appendQueryParameter("sname", "我的位置")
                    .appendQueryParameter("dname", name)
                    .appendQueryParameter("dlat", latitude.toString())
                    .appendQueryParameter("dlon", longitude.toString())
                    .appendQueryParameter("dev", "0").appendQueryParameter("t", "0")
                    .build().toString()
            )
            // 高德导航
            uris.add(
                Uri.Builder()
                    .scheme("androidamap").authority("navi")
                    .appendQueryParameter("sourceApplication", package_)
                    .appendQueryParameter("poiname", name)
                    .appendQueryParameter("lat", latitude.toString())
                    .appendQueryParameter("lon", longitude.toString())
                    .appendQueryParameter("dev", "0").appendQueryParameter("style", "2")
                    .build().toString()
            )
            // 高德通用页
            uris.add(
                Uri.Builder()
                    .scheme("https").authority("uri.amap.com")
                    .path("navigation")
                    .appendQueryParameter("to", "$longitude,$latitude,$name")
                    .appendQueryParameter("mode", "car")
                    .appendQueryParameter("src", "zhs")
                    .appendQueryParameter("coordinate", "gaode")
                    .appendQueryParameter("callnative", "1")
                    .build().toString()
            )
        }

        // 高德 POI 搜索
        uris.add(
            Uri.Builder()
                .scheme("androidamap").authority("poi")
                .appendQueryParameter("sourceApplication", package_)
                .appendQueryParameter("keywords", name)
                .appendQueryParameter("dev", "0").build().toString()
        )
        // Amap web search with callnative=1; being https, it can resolve to a browser as well as
        // to the map app.
        uris.add(
            Uri.Builder()
                .scheme("https").authority("uri.amap.com").path("search")
                .appendQueryParameter("keyword", name)
                .appendQueryParameter("view", "map")
                .appendQueryParameter("src", "zhs")
                .appendQueryParameter("callnative", "1").build().toString()
        )

        // 百度地图 — 回落
        uris.add(
            Uri.Builder()
                .scheme("baidumap").authority("map").path("direction")
                .appendQueryParameter("origin", "我的位置")
                .appendQueryParameter(
                    "destination",
                    if (hasCoordinate) "name:$name|latlng:$latitude,$longitude" else "name:$name"
                )
                .appendQueryParameter("mode", "driving")
                .appendQueryParameter("coord_type", "gcj02")
                .appendQueryParameter("src", context.packageName)
                .build().toString()
        )

        // List order is the priority: the first launch that returns true ends the loop with null.
        for (uri in uris) {
            // Only https entries get the BROWSABLE category, so web links can also resolve to
            // browsers.
            if (launch(context, uri, isHttps = uri.startsWith("https:"))) return null
        }
        // Reached only when no entry could be started.
        return "请先安装地图软件"
    }

    /**
     * The MAX_VALUE comparisons fail for NaN and infinities. The ranges then bound latitude to ±90
     * and longitude to ±180, both inclusive.
     */
    private fun hasCoord(lat: Double?, lon: Double?): Boolean =
        lat != null && lon != null && abs(lat) <= Double.MAX_VALUE && abs(lon) <= Double.MAX_VALUE
            && lat in -90.0..90.0 && lon in -180.0..180.0

    // ==================== 私有 ====================

    private fun launch(context: Context, uri: String, isHttps: Boolean): Boolean {
        // Plain VIEW intent, so the system picks the target from the URI scheme.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            if (isHttps) {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            // Starting an activity from a non-Activity context, such as the application context,
            // needs NEW_TASK or startActivity throws.
            if (context !is Activity) {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // Only these two exceptions mean "try the next entry"; any other exception propagates out
        // of open.
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            // 当作未能拉起，继续试下一条
            false
        }
    }

    /**
     * The host app's label, trimmed; a blank label falls back to zhs, matching the src used in the
     * web links.
     */
    private fun appLabel(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString().trim().ifBlank { "zhs" }
}
