/*
 * Shows a full-screen location picker that embeds a Tencent map picker page in a WebView and
 * returns the chosen point through onConfirm. A starting center is resolved first, and until it
 * arrives the picker and page URLs stay null and only a spinner shows. The picker URL is then
 * wrapped as the src parameter of a host page bundled in the app assets, which WebViewAssetLoader
 * serves. Picks come back as JSON through a JavaScript bridge into the picked state. Confirm
 * reverse-geocodes the pick on the IO dispatcher to fill blank address and region fields before
 * calling onConfirm.
 */
package com.telrelia.app.ui.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import com.telrelia.app.ui.components.AppToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * This matches the default domain WebViewAssetLoader handles when no domain is set, so the host
 * page URL built below is answered from the APK assets instead of the network.
 */
private const val ASSET_HOST = "https://appassets.androidplatform.net"
private val ThemeGreen = Color(0xFF42B983)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LocationPickerScreen(
    initialLatitude: Double?,
    initialLongitude: Double?,
    onCancel: () -> Unit,
    onConfirm: (PickedLocation) -> Unit,
    tencentKey: String = "YOUR_TENCENT_MAP_KEY",
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A blank key disables the confirm button and replaces the whole map area with a notice, so no
    // WebView is ever created.
    val tencentKey = tencentKey.trim()
    // This holds the last valid pick reported by the page, and stays null until one arrives, so
    // confirming before any pick only shows a toast.
    var picked by remember { mutableStateOf<PickedLocation?>(null) }
    // This guards against a second confirm while geocoding runs, both through the button's enabled
    // flag and the early return in onClick.
    var submitting by remember { mutableStateOf(false) }
    // This starts true so the overlay spinner covers the WebView until page progress reaches 100,
    // onPageFinished fires, or the bridge reports the map ready, whichever comes first.
    var pageLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // While this is null, pickerUrl and pageUrl are null too, which selects the plain spinner
    // branch instead of creating the WebView.
    var mapCenter by remember { mutableStateOf<Pair<Double, Double>?>(null) }

    // Keyed on the initial coordinates, so a new starting point resolves a new center and shows
    // the loading overlay again.
    LaunchedEffect(initialLatitude, initialLongitude) {
        pageLoading = true
        mapCenter = resolvePickerCenter(context, initialLatitude, initialLongitude)
    }

    // Returns null until the center resolves; it rebuilds only when the key or center changes.
    val pickerUrl = remember(tencentKey, mapCenter) {
        val c = mapCenter ?: return@remember null
        buildTencentLocPickerUrl(tencentKey, c.first, c.second)
    }
    val pageUrl = remember(pickerUrl) {
        pickerUrl?.let {
            // appendQueryParameter percent-encodes the picker URL, so its own query string travels
            // intact inside the single src parameter of the host page.
            Uri.parse("$ASSET_HOST/assets/location/picker_host.html")
                .buildUpon()
                .appendQueryParameter("src", it)
                .build()
                .toString()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "选择位置",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF111827),
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onCancel) {
                        Text("取消", color = Color(0xFF111827), fontSize = 16.sp)
                    }
                },
                actions = {
                    TextButton(
                        enabled = !submitting && tencentKey.isNotBlank(),
                        onClick = {
                            if (submitting) return@TextButton
                            val pick = picked
                            if (pick == null) {
                                AppToast.show("请在地图上选择位置")
                                return@TextButton
                            }
                            if (tencentKey.isBlank()) {
                                AppToast.show("未配置腾讯地图 Key")
                                return@TextButton
                            }
                            submitting = true
                            scope.launch {
                                try {
                                    // onConfirm only receives the enriched copy; a throwable from
                                    // enrichment or from onConfirm itself is shown as a toast with
                                    // its message, or a fallback text when the message is null.
                                    val enriched = enrichWithGeocode(context, pick)
                                    onConfirm(enriched)
                                } catch (e: Throwable) {
                                    AppToast.show(e.message ?: "确定位置失败")
                                } finally {
                                    submitting = false
                                }
                            }
                        },
                    ) {
                        Text(
                            text = if (submitting) "处理中…" else "确定",
                            color = ThemeGreen,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        containerColor = Color.White,
    ) { padding ->
        when {
            // The key check comes first, so with a blank key neither the error text, the spinner
            // nor the WebView is composed.
            tencentKey.isBlank() -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "未配置腾讯地图 Key（VITE_TENCENT_MAP_KEY）",
                    color = Color(0xFF999999),
                )
            }

            else -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.TopStart,
            ) {
                when {
                    // An error takes priority over the WebView; once errorMessage is set, the
                    // AndroidView leaves composition and the map is gone for this screen.
                    errorMessage != null -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = errorMessage ?: "",
                            color = Color(0xFF999999),
                            fontSize = 14.sp,
                        )
                    }

                    // This branch covers the time before mapCenter resolves.
                    pageUrl == null -> Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = ThemeGreen)
                    }

                    else -> AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { ctx ->
                            val assetLoader = WebViewAssetLoader.Builder()
                                .addPathHandler(
                                    "/assets/",
                                    WebViewAssetLoader.AssetsPathHandler(ctx),
                                )
                                .build()
                            WebView(ctx).apply {
                                // The factory runs once when the view enters composition and there
                                // is no update block, so the pageUrl captured here is the only URL
                                // this WebView ever loads.
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                // Settings, cookies, clients and the bridge are all set up before
                                // loadUrl, so the first request already sees them.
                                configureLocPickerWebView(this)
                                CookieManager.getInstance().setAcceptCookie(true)
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                webChromeClient = object : WebChromeClient() {
                                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                        // This is one of three independent signals that clear the
                                        // overlay spinner; any one of them is enough.
                                        if (newProgress >= 100) {
                                            pageLoading = false
                                        }
                                    }
                                }
                                webViewClient = object : WebViewClient() {
                                    // Serves the bundled host page from the app assets.
                                    override fun shouldInterceptRequest(
                                        view: WebView,
                                        request: WebResourceRequest,
                                    ): WebResourceResponse? {
                                        // WebViewAssetLoader returns null for URLs outside the
                                        // asset domain and path, which lets the WebView fetch the
                                        // remote map resources normally.
                                        return assetLoader.shouldInterceptRequest(request.url)
                                    }

                                    override fun onPageFinished(view: WebView?, url: String?) {
                                        pageLoading = false
                                    }

                                    override fun onReceivedError(
                                        view: WebView?,
                                        request: WebResourceRequest?,
                                        error: android.webkit.WebResourceError?,
                                    ) {
                                        // A null request counts as main frame. Subresource
                                        // failures such as a single tile are ignored, and only the
                                        // first main-frame error is recorded, because the
                                        // errorMessage check keeps later ones from overwriting it.
                                        val main = request?.isForMainFrame != false
                                        if (main && errorMessage == null) {
                                            pageLoading = false
                                            // For example, a non-blank description such as a net
                                            // error code is appended after the prefix, while a
                                            // null or blank description falls back to the bare
                                            // failure text.
                                            errorMessage = error?.description?.toString()
                                                ?.takeIf { it.isNotBlank() }
                                                ?.let { "地图加载失败：$it" }
                                                ?: "地图加载失败"
                                        }
                                    }
                                }
                                // Bridge callbacks are wrapped in post so the JSON parsing and
                                // Compose state writes run on the WebView's UI thread.
                                addJavascriptInterface(
                                    LocPickerJsBridge(
                                        onPick = { json ->
                                            post {
                                                try {
                                                    val root = JSONObject(json)
                                                    // Payloads from other modules, or payloads missing
                                                    // latlng, are dropped and the previous pick is kept.
                                                    if (root.optString("module") != "locationPicker") return@post
                                                    val latlng = root.optJSONObject("latlng") ?: return@post
                                                    val lat = latlng.optDouble("lat")
                                                    val lng = latlng.optDouble("lng")
                                                    // optDouble yields NaN for a missing or non-numeric
                                                    // field, so a payload like lat "x" fails this check
                                                    // and is ignored.
                                                    if (!lat.isFinite() || !lng.isFinite()) return@post
                                                    // optString returns an empty string for a missing
                                                    // key, so trim never sees null here.
                                                    val poiName = root.optString("poiname").trim()
                                                    val poiAddress = root.optString("poiaddress").trim()
                                                    val cityName = root.optString("cityname").trim()
                                                    val address = formatPickDisplayAddress(poiName, poiAddress)
                                                    // Every accepted pick replaces the previous one; the
                                                    // province and district fields are left for
                                                    // enrichPickedLocation and the geocoder to fill.
                                                    picked = enrichPickedLocation(
                                                        PickedLocation(
                                                            latitude = lat,
                                                            longitude = lng,
                                                            address = address,
                                                            city = cityName.ifBlank { "" },
                                                        ),
                                                    )
                                                } catch (_: Throwable) {
                                                    // Malformed pick payloads are ignored.
                                                }
                                            }
                                        },
                                        onReady = {
                                            post { pageLoading = false }
                                        },
                                    ),
                                    "AndroidBridge",
                                )
                                // The extra Referer header is sent only with this main request,
                                // not with the subresources the host page loads later; pageUrl is
                                // non-null in this branch.
                                loadUrl(
                                    pageUrl,
                                    mapOf("Referer" to "https://www.referer-site.example/"),
                                )
                            }
                        },
                        onRelease = { view -> view.destroy() },
                    )
                }

                // The overlay sits on top of the WebView while it loads; the pageUrl check avoids
                // drawing a second spinner over the pre-center branch.
                if (pageLoading && errorMessage == null && pageUrl != null) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = ThemeGreen)
                    }
                }
            }
        }
    }
}

/**
 * JavaScript is needed for the picker page and the AndroidBridge interface, and DOM storage and
 * geolocation are enabled for the embedded map. File and content URL access are off because the
 * host page comes through the asset loader, not file URLs. Mixed content runs in compatibility
 * mode, and the view uses a hardware layer.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun configureLocPickerWebView(webView: WebView) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = false
        allowContentAccess = false
        loadsImagesAutomatically = true
        useWideViewPort = true
        loadWithOverviewMode = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        cacheMode = WebSettings.LOAD_DEFAULT
        builtInZoomControls = false
        displayZoomControls = false
        setGeolocationEnabled(true)
        javaScriptCanOpenWindowsAutomatically = true
    }
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
}

/**
 * This returns the pick unchanged when it already has an address, province and city, when no
 * Geocoder backend exists, when lookup yields nothing, or when lookup throws. Otherwise it fills
 * only the blank fields from the first reverse-geocode result.
 */
private suspend fun enrichWithGeocode(
    context: Context,
    pick: PickedLocation,
): PickedLocation = withContext(Dispatchers.IO) {
    // The pick is normalized before the completeness checks, so fields that enrichPickedLocation
    // can already supply avoid a geocoder call.
    var current = enrichPickedLocation(pick)
    val hasAddress = current.address.isNotBlank()
    val hasRegion = current.province.isNotBlank() && current.city.isNotBlank()
    if (hasRegion && hasAddress) return@withContext current
    if (!Geocoder.isPresent()) return@withContext current

    try {
        // A null result ends enrichment with the normalized pick as it stands.
        val address = reverseGeocodeFirst(context, current.latitude, current.longitude)
            ?: return@withContext current
        val line = address.getAddressLine(0)?.trim().orEmpty()
        // Region parts parsed from the address line take precedence over the geocoder's structured
        // fields below.
        val regionFromLine = parseRegionFromAddress(line)

        // Each field prefers the existing value, then the parsed line, then the structured Address
        // fields, and city also falls back to subAdminArea. For example, with city already set and
        // province blank, a line parsed to province P gives province P and keeps the city.
        current = current.copy(
            address = when {
                hasAddress -> current.address
                line.isNotBlank() -> line
                else -> ""
            },
            province = when {
                current.province.isNotBlank() -> current.province
                regionFromLine.province.isNotBlank() -> regionFromLine.province
                else -> address.adminArea?.trim().orEmpty()
            },
            city = when {
                current.city.isNotBlank() -> current.city
                regionFromLine.city.isNotBlank() -> regionFromLine.city
                address.locality?.trim().orEmpty().isNotBlank() -> address.locality.trim()
                else -> address.subAdminArea?.trim().orEmpty()
            },
            district = when {
                current.district.isNotBlank() -> current.district
                regionFromLine.district.isNotBlank() -> regionFromLine.district
                else -> address.subLocality?.trim().orEmpty()
            },
        )
        // The merged result is normalized again so fields filled from the geocoder get the same
        // treatment as the picked values.
        enrichPickedLocation(current)
    } catch (_: Throwable) {
        // Any throwable falls back to current as it stood when the failure happened.
        current
    }
}
