/*
 * Holds the detail page's private style constants and helpers that turn an info type number into a
 * title, a one-character badge and a badge colour pair, plus two tappable top-bar buttons. Info
 * type 1 selects the purchase-request variant, and every other value, including 0 or negative
 * numbers, falls back to the supply variant. Each button only passes taps to the caller's onClick.
 */
package com.telrelia.app.ui.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telrelia.app.R
import com.telrelia.app.TelreliaApp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.InfoDetailData
import com.telrelia.app.data.api.UserSnapshotData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.data.local.AppConfigStore
import com.telrelia.app.data.local.MockUserProfile
import com.telrelia.app.data.local.SavedAccount
import com.telrelia.app.data.repository.SettingRepository
import com.telrelia.app.media.DetailMediaPreviewItem
import com.telrelia.app.media.buildDetailMediaPreviewItems
import com.telrelia.app.media.firstStaticCoverUrl
import com.telrelia.app.media.listQuantityText
import com.telrelia.app.media.listUpdatedAtText
import com.telrelia.app.media.pickInfoShareCoverImageUrl
import com.telrelia.app.ui.components.AppBackIcon
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.AutoSizeDetailMetaText
import com.telrelia.app.ui.components.AutoSizePriceText
import com.telrelia.app.ui.components.DetailBottomDock
import com.telrelia.app.ui.components.DetailMetaText
import com.telrelia.app.ui.components.HomeSearchEntry
import com.telrelia.app.ui.components.MediaCover
import com.telrelia.app.ui.components.MediaFullscreenPreview
import com.telrelia.app.ui.components.ShareBottomSheet
import com.telrelia.app.ui.components.ShareSheetPayload
import com.telrelia.app.ui.components.WidthFixImage
import com.telrelia.app.ui.components.measureMetaTextWidth
import com.telrelia.app.ui.components.measurePriceTextWidth
import com.telrelia.app.ui.components.PriceDetailNumberSize
import com.telrelia.app.ui.components.PriceDetailQuantitySize
import com.telrelia.app.ui.components.PriceMinNumberSize
import com.telrelia.app.ui.search.SearchCategory
import com.telrelia.app.util.MiniProgramShare
import kotlin.Pair
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Container colour given to the Scaffold and drawn behind the whole detail list, so it shows
 * behind the list sections and in the list's bottom padding.
 */
private val PageBg = Color(0xFFF5F6F8)
private val DetailPrimaryGreen = Color(0xFF11B658)
private val DetailTopBarHeight = 48.dp
private val DetailTitleFontSize = 20.sp
private val DetailTitleLineHeight = 28.sp
/**
 * The badge uses a smaller font and line height than the title, and the top inset pushes it down
 * within the title's first line.
 */
// 标题内「供/求」角标为 16sp。
private val DetailTitleBadgeFontSize = 16.sp
private val DetailTitleBadgeLineHeight = 22.sp
private val DetailTitleBadgeCorner = 4.dp
private val DetailTitleBadgeHorizPadding = 2.dp
private val DetailTitleBadgeTopInset = 3.dp
/** 徽章与标题首行正文之间的间隙 */
private val DetailTitleIconGap = 2.dp

private fun detailInfoTypeTitle(infoType: Int): String =
    if (infoType == 1) "求购信息" else "供应信息"

/**
 * Follows the same rule as the title helper, so a type of 2 gives the supply badge character.
 */
private fun detailInfoTypeBadgeChar(infoType: Int): String =
    if (infoType == 1) "求" else "供"

// Returns the badge's (background, content) colours for an info type.
private fun detailInfoTypeBadgeColors(infoType: Int): Pair<Color, Color> =
    if (infoType == 1) {
        Color(0xFFFFF4E8) to Color(0xFFFF8A00)
    } else {
        Color(0xFFE6F4FF) to Color(0xFF1890FF)
    }

@Composable
private fun DetailTopPublishButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The 36dp box gives a larger touch target than the 24dp icon, and centring leaves (36 - 24) /
    // 2 = 6dp on each side.
    Box(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The tint comes from the theme's primary colour rather than DetailPrimaryGreen, so it
        // follows the app theme.
        Icon(
            Icons.Default.Add,
            contentDescription = "发布",
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

@Composable
private fun DetailTopShareButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The drawable is not tinted, so it keeps its own colours, and Fit scaling keeps its
        // aspect ratio within 24dp.
        Image(
            painter = painterResource(R.drawable.share),
            contentDescription = "分享",
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/*
 * Draws a detail title that starts with a small rounded badge showing the info type. Both Texts
 * are stacked in a Box instead of a Row, so the title can wrap underneath the badge. The badge
 * text is measured first. Its width, plus padding and gap, becomes a first-line indent that shifts
 * only the title's opening line. The badge character and colors come from helpers keyed by
 * infoType.
 */
/** 标题前类型图标，紧贴标题文本最前。 */
@Composable
private fun DetailTitleWithTypeIcon(
    infoType: Int,
    title: String,
    modifier: Modifier = Modifier,
) {
    val badge = detailInfoTypeBadgeChar(infoType)
    val (badgeBg, badgeFg) = detailInfoTypeBadgeColors(infoType)
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val badgeStyle = TextStyle(
        fontSize = DetailTitleBadgeFontSize,
        fontWeight = FontWeight.SemiBold,
        lineHeight = DetailTitleBadgeLineHeight,
    )
    // This is the width of the badge glyphs only, in pixels, and excludes the horizontal padding
    // added in the indent below.
    val badgeTextWidthPx = measurer.measure(
        text = badge,
        style = badgeStyle,
    ).size.width
    val badgeTextWidthDp = with(density) { badgeTextWidthPx.toDp() }
    // For example, a 14dp badge text gives 14 + 2×2 + 2 = 20dp, which is converted through the
    // density's font scale. The indent therefore follows the measured badge as the text size
    // changes.
    val firstLineIndentSp = with(density) {
        (badgeTextWidthDp +
                DetailTitleBadgeHorizPadding * 2 +
                DetailTitleIconGap
        ).toSp()
    }
    // Both children anchor at TopStart, so the full-width title is drawn under the badge's area.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        // 与标题首行对齐
        Text(
            text = badge,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = DetailTitleBadgeTopInset)
                .clip(RoundedCornerShape(DetailTitleBadgeCorner))
                .background(color = badgeBg)
                .padding(horizontal = DetailTitleBadgeHorizPadding),
            color = badgeFg,
            style = badgeStyle,
        )
        // 首行留出徽章宽度，避免标题压在类型图标上；换行后从行首排
        Text(
            text = buildAnnotatedString {
                // Wrapped lines have no indent, so they start at the left edge below the badge.
                withStyle(
                    ParagraphStyle(
                        textIndent = TextIndent(
                            firstLine = firstLineIndentSp,
                            restLine = 0.sp,
                        ),
                    ),
                ) {
                    append(title)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF222222),
            fontSize = DetailTitleFontSize,
            fontWeight = FontWeight.SemiBold,
            lineHeight = DetailTitleLineHeight,
        )
    }
}

/*
 * Renders one detail entry inside a lazy list as a white rounded card. The text section shows a
 * typed title, then optional rows for the update time and completed orders, then price and
 * quantity, then a description. Each optional row is skipped when its text is blank. One block per
 * media preview follows the text section. Taps on media go through DetailMediaSelected, together
 * with the selected-index and preview states that the caller shares.
 */
// Item content of the detail list: the title, the sales and price rows, the description and the media previews.
@Composable
private fun LazyItemScope.DetailScreenItemContent(
    data: InfoDetailData,
    mediaItems: List<DetailMediaPreviewItem>,
    model: DetailViewModel,
    selectedIndexState: MutableIntState,
    previewState: MutableState<Boolean>
) {
    // The -8dp offset moves the card up without changing its measured size. Padding comes before
    // background, so the 5dp bottom gap is left uncoloured.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = (-8).dp)
            .padding(bottom = 5.dp)
            .background(
                color = Color.White,
                shape = RoundedCornerShape(9.dp)
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            DetailTitleWithTypeIcon(
                infoType = data.info_type,
                title = data.title
            )

            // takeIf turns a zero or negative count into null, which hides the completed-order
            // text. For example, 0 shows nothing, while 3 renders the count 3 in bold green
            // between the two grey literals.
            val completedCount = data.completed_order_count.takeIf { it > 0 }
            val updatedAtText = listUpdatedAtText(data.updated_at)
            // The row is emitted only when at least one of its two parts has content, so the 6dp
            // spacer never appears above an empty row.
            if (updatedAtText.isNotBlank() || completedCount != null) {
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (updatedAtText.isNotBlank()) {
                        Text(
                            text = updatedAtText,
                            color = Color(0xFF999999),
                            fontSize = 13.sp
                        )
                    }
                    // This spacer is emitted even when the update time is blank, so a lone
                    // completed-order text then starts 16dp in from the padding.
                    Spacer(modifier = Modifier.width(16.dp))
                    if (completedCount != null) {
                        Text(
                            text = buildAnnotatedString {
                                append("已成交 ")
                                withStyle(
                                    SpanStyle(
                                        color = Color(0xFF11B658),
                                        fontWeight = FontWeight.Bold
                                    )
                                ) {
                                    append(completedCount.toString())
                                }
                                append(" 单")
                            },
                            color = Color(0xFF999999),
                            fontSize = 13.sp
                        )
                    }
                }
            }

            // The price text comes from the view model rather than straight from data, while the
            // quantity is formatted from data.quantity.
            val priceText = model.priceText()
            val quantityText = listQuantityText(data.quantity)
            if (priceText.isNotBlank() || quantityText.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                DetailPriceMetaRow(priceText, quantityText)
            }

            val desc = data.desc
            // isNullOrBlank hides both a null description and a whitespace-only one, together with
            // its 12dp spacer.
            if (!desc.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = desc,
                    color = Color(0xFF222222),
                    fontSize = 18.sp,
                    lineHeight = 30.sp
                )
            }
        }

        // Each block gets its list index and reports a selection through the callback. The
        // callback forwards that value, together with the shared selection and preview states, to
        // DetailMediaSelected. remember keeps the lambda instance stable across recompositions.
        mediaItems.forEachIndexed { index, item ->
            val onMediaSelect = remember {
                { newSelected: Int ->
                    DetailMediaSelected(selectedIndexState, previewState, newSelected)
                }
            }
            DetailMediaItemBlock(index, item, onMediaSelect)
        }

        // This trailing spacer pads the card below the last media block, and below the text
        // section when mediaItems is empty.
        Spacer(modifier = Modifier.height(10.dp))
    }

}

/*
 * Builds the detail screen's company and user snapshot items, each with a favorite toggle, plus
 * the content and button of a dial prompt for a contact. Each item composable reads one
 * DetailUiState snapshot for its flags and hands click lambdas to a section composable. A favorite
 * click checks, in order, the in-flight loading flag and then the auth token. Only then does it
 * ask DetailViewModel to toggle asynchronously, with a result callback that shows a toast. The
 * dial target lives in a MutableState<DialContactTarget?> that is set to null after the dial
 * intent is launched.
 */
/**
 * Passes the tab index to setSelectedPage first and only then sets the scroll flag to true, so
 * whatever reacts to the flag sees the new index.
 */
private fun onTabSelected(
    selectedTabState: MutableIntState,
    shouldScrollState: MutableState<Boolean>,
    targetIndex: Int,
) {
    writeDetailIndex(selectedTabState, targetIndex)
    detailSetFlagOne(shouldScrollState, true)
}

@Composable
private fun LazyItemScope.CompanyItem(
    data: InfoDetailData,
    snapshot: CompanySnapshotData,
    infoId: Int,
    onCompanyClick: (Int) -> Unit,
    onContactClick: (Int) -> Unit,
    uiStateState: State<DetailUiState>,
    authTokenState: State<String>,
    onLoginRequired: () -> Unit,
    viewModel: DetailViewModel,
) {
    // Address comes from the detail data, not the snapshot, and is null when the company is
    // missing.
    val address = data.company?.address
    // Reads the UI state once per composition so the favorite flag and its loading flag come from
    // the same snapshot.
    val ui = readDetailUiState(uiStateState)
    CompanySnapshotSection(
        snapshot = snapshot,
        address = address,
        currentInfoId = infoId,
        isFavorite = ui.companyFavorited,
        onOpenCompany = { onCompanyClicked(onCompanyClick, snapshot) },
        onOpenInfo = onContactClick,
        onToggleCompanyFavorite = {
            onCompanyFavoriteClick(onLoginRequired, snapshot, infoId, viewModel, uiStateState, authTokenState)
        },
        favoriteDisabled = ui.companyFavoriteLoading,
    )
}

private fun onCompanyClicked(
    onCompanyClick: (Int) -> Unit,
    snapshot: CompanySnapshotData,
) {
    // Forwards the snapshot's company_id, not the infoId, so the callback receives the company's
    // own id.
    onCompanyClick.invoke(snapshot.company_id)
}

private fun onCompanyFavoriteClick(
    onLoginRequired: () -> Unit,
    snapshot: CompanySnapshotData,
    infoId: Int,
    viewModel: DetailViewModel,
    uiStateState: androidx.compose.runtime.State<DetailUiState>,
    authTokenState: androidx.compose.runtime.State<String>,
) {
    // Ignores taps while a company favorite request is running, so rapid taps never start a second
    // toggle.
    if (readDetailUiState(uiStateState).companyFavoriteLoading) return
    // A blank token, including an all-whitespace one, routes to login and skips both tracking and
    // the request.
    if (detailTextValue(authTokenState).isBlank()) {
        onLoginRequired()
        return
    }
    // The favor value is the negation of the current flag, so it records the intended new state;
    // for example, a favorited company logs favor = false.
    BehaviorTracker.track(
        "favorite_click",
        mapOf(
            "source" to "detail",
            "content_type" to "company",
            "company_id" to snapshot.company_id,
            "info_id" to infoId,
            "favor" to !readDetailUiState(uiStateState).companyFavorited,
        ),
    )
    // The toast callback is passed by reference, so the result is reported through AppToast and
    // not written back here.
    viewModel.toggleCompanyFavoriteAsync(::onCompanyFavoriteResult)
}

/**
 * On success the toast wording follows the returned flag: true means added and false means
 * removed. On failure the error's mapped message is shown, with a generic failure text as the
 * fallback.
 */
private fun onCompanyFavoriteResult(result: Result<Boolean>) {
    result.onSuccess { favorited ->
        AppToast.show(if (favorited) "收藏成功" else "取消收藏成功")
    }
    result.onFailure { error ->
        AppToast.show(error.mapHttpFailureMessage(fallback = "操作失败"))
    }
}

@Composable
private fun LazyItemScope.UserItem(
    data: UserSnapshotData,
    infoId: Int,
    onUserClick: ((Int) -> Unit)?,
    onContactClick: (Int) -> Unit,
    uiStateState: State<DetailUiState>,
    authTokenState: State<String>,
    onLoginRequired: () -> Unit,
    viewModel: DetailViewModel,
) {
    val ui = readDetailUiState(uiStateState)
    UserSnapshotSection(
        snapshot = data,
        currentInfoId = infoId,
        favorited = ui.userFavorited,
        onOpenUserProfile = { onUserClicked(onUserClick, data) },
        onOpenInfo = onContactClick,
        onToggleUserFavorite = {
            onUserFavoriteClick(onLoginRequired, viewModel, uiStateState, authTokenState)
        },
        favoriteDisabled = ui.userFavoriteLoading,
    )
}

private fun onUserClicked(
    onUserClick: ((Int) -> Unit)?,
    data: UserSnapshotData,
) {
    // The user callback is nullable, so a tap does nothing when no handler is supplied.
    onUserClick?.invoke(data.user_id)
}

private fun onUserFavoriteClick(
    onLoginRequired: () -> Unit,
    viewModel: DetailViewModel,
    uiStateState: androidx.compose.runtime.State<DetailUiState>,
    authTokenState: androidx.compose.runtime.State<String>,
) {
    // Same guard order as the company path, but no behavior event is tracked before the user
    // toggle.
    if (readDetailUiState(uiStateState).userFavoriteLoading) return
    if (detailTextValue(authTokenState).isBlank()) {
        onLoginRequired()
    } else {
        viewModel.toggleUserFavoriteAsync(::onUserFavoriteResult)
    }
}

private fun onUserFavoriteResult(result: Result<Boolean>) {
    result.onSuccess { favorited ->
        AppToast.show(if (favorited) "收藏成功" else "取消收藏成功")
    }
    result.onFailure { error ->
        AppToast.show(error.mapHttpFailureMessage(fallback = "操作失败"))
    }
}

/**
 * Setting the target to null is the single way the dial prompt's target is cleared in this code.
 */
private fun clearDialTarget(contactDialTargetState: MutableState<DialContactTarget?>) {
    writeDialContactTarget(contactDialTargetState, null)
}

@Composable
private fun DialTargetContent(target: DialContactTarget) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "联系人：${target.contactName}",
            color = Color(0xFF666666),
            fontSize = 15.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "电话：${target.phone}",
            color = Color(0xFF222222),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun DialButton(
    context: android.content.Context,
    target: DialContactTarget,
    contactDialTargetState: MutableState<DialContactTarget?>,
) {
    TextButton(
        onClick = { onDialClick(context, target, contactDialTargetState) },
    ) {
        Text(
            text = "拨打",
            fontSize = 17.sp,
            color = Color(0xFF3479F5),
        )
    }
}

private fun onDialClick(
    context: android.content.Context,
    target: DialContactTarget,
    contactDialTargetState: MutableState<DialContactTarget?>,
) {
    // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${target.phone}"))
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // No app can handle the dial intent on this device.
    }
    // The target is cleared after the launch attempt, whether or not a dialer was found.
    writeDialContactTarget(contactDialTargetState, null)
}

/*
 * Lays out a detail screen's price and quantity by measuring both strings in pixels with a
 * TextMeasurer before anything is composed, so the choice between a row and a stack rests on real
 * text widths. The caller passes the BoxWithConstraints scope whose maxWidth is the column width.
 * AutoSizePriceText draws the price sized to a container width, and DetailPriceMetaRowQuantityText
 * draws the quantity.
 */
// Puts the price and the quantity on one row when both fit the measured width,
// otherwise stacks the price above the quantity.
@Composable
private fun DetailPriceMetaRowContent(
    measurer: TextMeasurer,
    metaText: String,
    priceNum: String,
    gap: Dp,
    boxScope: BoxWithConstraintsScope,
    singleLineOnly: Boolean,
) {
    val density = LocalDensity.current
    val gapPx = with(density) { gap.roundToPx() }
    val columnW = with(density) { boxScope.maxWidth.roundToPx() }
    val metaStyle = TextStyle(fontSize = PriceDetailQuantitySize)
    // The quantity's single-line width at the detail quantity font size.
    val valuePx = measurer.measure(metaText, metaStyle).size.width
    val yuanW = measurePriceTextWidth(measurer, priceNum, PriceDetailNumberSize)
    // The width left for the price once the quantity and gap are taken out, floored at zero so an
    // over-wide quantity yields no room rather than a negative budget; for example, a 360px
    // column, 120px quantity and 16px gap leave 224px.
    val rightBudget = (columnW - valuePx - gapPx).coerceAtLeast(0)
    // The row is used only if three widths each fit the budget: the price at the detail size, the
    // price at the minimum size, and the quantity measured at the minimum price size.
    val canFullOnOneLine = yuanW <= rightBudget &&
        measurePriceTextWidth(measurer, priceNum, PriceMinNumberSize) <= rightBudget &&
        measureMetaTextWidth(measurer, metaText, PriceMinNumberSize) <= rightBudget
    if (canFullOnOneLine) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the price box whatever width the spacer and quantity leave, and the
            // inner BoxWithConstraints reads that width back.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                BoxWithConstraints {
                    // The width the row actually grants the price, which may differ from
                    // rightBudget.
                    val w = with(density) { maxWidth.roundToPx() }
                    AutoSizePriceText(
                        text = priceNum,
                        maxWidthPx = w,
                        textMeasurer = measurer,
                    )
                }
            }
            Spacer(modifier = Modifier.width(gap))
            DetailPriceMetaRowQuantityText(
                visible = singleLineOnly,
                text = metaText,
                measurer = measurer,
            )
        }
    } else {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            AutoSizePriceText(
                text = priceNum,
                maxWidthPx = columnW,
                textMeasurer = measurer,
            )
            // A fixed 4.dp separates the stacked lines; the gap parameter is used only in the row.
            Spacer(modifier = Modifier.height(4.dp))
            // Only the stacked quantity auto-sizes against the full column width as its limit.
            DetailPriceMetaRowQuantityText(
                visible = singleLineOnly,
                text = metaText,
                measurer = measurer,
                autoSize = true,
                maxWidth = columnW,
            )
        }
    }
}

/*
 * Renders the detail page for one info item. It collects DetailViewModel state together with the
 * token, account and remote-config flows, works out the viewer's user id and whether the post is
 * their own, and lays out a Scaffold with a top bar, an optional bottom action bar and a lazy list
 * of sections. Remembered local flags drive three overlays drawn above the Scaffold: the dial
 * confirmation dialog, the share bottom sheet and the fullscreen media preview. Actions that need
 * a session check the token first and call onLoginRequired when it is blank. The share payload is
 * rebuilt when the detail changes or when the fallback cover, resolved in a LaunchedEffect,
 * changes.
 */

/**
 * By default the model is built by DetailViewModelFactory keyed on infoId, and callers may pass
 * their own. Every callback defaults to a no-op except onUserClick, which is nullable and
 * passed unchanged to the user snapshot item.
 */
@Composable
fun DetailScreen(
    infoId: Int,
    onBack: () -> Unit,
    onPlayVideo: (videoUrl: String) -> Unit,
    onSearch: (keyword: String, type: Int) -> Unit = { _, _ -> },
    onPublish: () -> Unit = {},
    onCompanyClick: (companyId: Int) -> Unit = {},
    onUserClick: ((userId: Int) -> Unit)? = null,
    onInfoClick: (infoId: Int) -> Unit = {},
    onLoginRequired: () -> Unit = {},
    onOpenChat: (conversationId: Long) -> Unit = {},
    onOwnInfo: (infoId: Int) -> Unit = {},
    model: DetailViewModel = viewModel(factory = DetailViewModelFactory(infoId))
) {
    // Every read of uiState below recomposes this screen whenever the view model's state flow
    // emits; the State holder itself is handed to the click helpers, which read it when they run.
    val uiStateHolder = model.state.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These initial values (blank token, no accounts, blank active id, no mock user) stay in
    // effect until each flow first emits, so the first frames treat the viewer as having no token.
    val tokenState = TelreliaApp.instance.tokenStore.tokenFlow.collectAsState(initial = "")
    val accounts by TelreliaApp.instance.accountStore.accountsFlow.collectAsState(initial = emptyList())
    val activeId by TelreliaApp.instance.accountStore.activeAccountIdFlow.collectAsState(initial = "")
    val mockUser by TelreliaApp.instance.tokenStore.mockUserFlow.collectAsState(initial = null)
    val detailWantBtnVisible = AppConfigStore.detailWantButtonVisibleFlow.collectAsState()
    val tradeOrderVisible = AppConfigStore.tradeOrderVisibleFlow.collectAsState()

    // Gives the active account's userId when it is positive, then the mock user's id, then 0. A
    // blank activeId never matches an account. Example: an active account with userId 0 and a mock
    // user with id 42 gives 42, and no match with no mock user gives 0.
    val currentUserId = remember(accounts, activeId, mockUser) {
        val account = accounts.firstOrNull { it.id == activeId && activeId.isNotBlank() }
        val uid = account?.userId ?: 0
        if (uid > 0) uid else (mockUser?.userId ?: 0)
    }
    /** 是否为本人发布：服务端 user_id 与当前账号一致。 */
    val isOwnPost = currentUserId > 0 && uiState.detail?.user?.user_id == currentUserId

    // The overlay and UI flags use plain remember, so they reset when the composable's saved state
    // is recreated; only the list scroll position below uses rememberSaveable.
    val dialContactTarget = remember { mutableStateOf<DialContactTarget?>(null) }
    val showImagePreview = remember { mutableStateOf(false) }
    val imagePreviewStartIndex = remember { mutableIntStateOf(0) }
    val showShare = remember { mutableStateOf(false) }
    // Stays empty unless the detail has no static cover. In that case it holds the raw
    // share_info_img setting, which is later passed to pickInfoShareCoverImageUrl.
    var detailShareCoverUrl by remember { mutableStateOf("") }
    val activeBrowseSection = remember { mutableStateOf(SearchCategory.SupplyDemand) }
    // Locks the primary dock action while a conversation is being opened.
    val wantLoading = remember { mutableStateOf(false) }
    // LazyListState.Saver lets the scroll position survive recreation, and the stable item keys
    // below map it back to the same sections.
    val detailListState = rememberSaveable(saver = LazyListState.Saver) { detailListState() }
    // 详情本身没有静态封面时，改用后台配置的分享图。
    LaunchedEffect(uiState.detail?.cover_url, uiState.detail?.video_cover_urls) {
        // Keyed on the two cover fields, so this reruns when the detail arrives or its covers
        // change.
        val staticCover = firstStaticCoverUrl(
            uiState.detail?.cover_url,
            uiState.detail?.video_cover_urls
        )
        // A static cover makes the fallback empty. Otherwise the share_info_img value is read
        // through a new SettingRepository inside the effect's coroutine.
        detailShareCoverUrl = if (!staticCover.isNullOrBlank()) {
            ""
        } else {
            SettingRepository().getValue("share_info_img")
        }
    }
    // Null until the detail loads, which makes openShare do nothing. A blank trimmed title falls
    // back to the info-type label. Optional text fields are trimmed and become null when blank,
    // and the author name prefers realname over username.
    val sharePayload = remember(uiState.detail, infoId, detailShareCoverUrl) {
        uiState.detail?.let {
            ShareSheetPayload(
                title = it.title.trim().ifBlank {
                    detailInfoTypeTitle(it.info_type)
                },
                description = it.desc?.trim()?.ifBlank { null },
                miniProgramPage = "pages/info/detail",
                miniProgramScene = MiniProgramShare.infoScene(infoId),
                coverImageUrl = pickInfoShareCoverImageUrl(
                    coverUrl = it.cover_url,
                    settingFallback = detailShareCoverUrl,
                    videoCoverUrls = it.video_cover_urls
                ),
                posterPrice = model.priceText().ifBlank { null },
                posterUserLine = it.user.realname?.trim()?.ifBlank { null }
                    ?: it.user.username?.trim()?.ifBlank { null },
                posterLocation = it.company?.address?.trim()?.ifBlank { null },
                avatarUrl = it.user.avatar?.trim()?.ifBlank { null },
                contentType = "info",
                contentId = infoId,
                trackSource = "detail"
            )
        }
    }
    // Sets showShare only when a payload exists, so the share button does nothing before the
    // detail loads.
    val openShare: () -> Unit = {
        detailShowShareSheet(sharePayload, showShare)
    }
    // While the preview or the share sheet is open, both the header bar and the whole bottom
    // dock are hidden.
    val shareBlocked = showImagePreview.value || showShare.value
    val showHeaderShareButton = !shareBlocked
    // With no token this calls onLoginRequired instead of toggling; the result comes back as a
    // toast.
    val toggleFavorite: () -> Unit = {
        detailOnFavoriteClick(onLoginRequired, infoId, model, uiStateHolder, tokenState)
    }
    // The dock's primary action. With no token it calls onLoginRequired. For the viewer's own
    // post it calls onOwnInfo with infoId. Otherwise "我想要" opens a conversation through
    // onOpenChat.
    val contactAuthor: () -> Unit = {
        detailOnWantClick(
            onLoginRequired, currentUserId, onOwnInfo, infoId, scope, wantLoading, tokenState, uiStateHolder,
        ) { id -> wantClick(id, onOpenChat, wantLoading) }
    }
    // The phone number is fetched on each tap, and a ready number opens the dial dialog.
    val requestDial: () -> Unit = {
        detailOnContactClick(onLoginRequired, scope, uiStateHolder, tokenState, model, infoId, dialContactTarget)
    }
    // The dialog, share sheet and preview come after the Scaffold inside this Box, so they draw on
    // top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            topBar = {
                DetailTopBarContent(
                    showBack = showHeaderShareButton,
                    onBack = onBack,
                    onHomeSearch = { keyword, category ->
                        searchWithCategory(onSearch, keyword, category)
                    },
                    onPublish = onPublish,
                    onShare = openShare,
                    homeSearchCategory = activeBrowseSection,
                )
            },
            bottomBar = {
                DetailBottomDockSlot(
                    showDock = showHeaderShareButton,
                    isOrderMode = isOwnPost,
                    onFavoriteClick = toggleFavorite,
                    onContactClick = requestDial,
                    onPrimaryClick = contactAuthor,
                    uiState = uiStateHolder,
                    primaryLoading = wantLoading,
                    orderEnabled = tradeOrderVisible,
                    wantEnabled = detailWantBtnVisible,
                )
            },
            containerColor = PageBg
        ) { padding ->
            val detail = uiState.detail
            // With no detail, loading takes precedence over error. A failed load shows the message
            // and a retry button that calls model.load(), and when the screen is neither loading
            // nor in error it stays blank.
            if (detail == null) {
                when {
                    uiState.loading -> Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                    uiState.error != null -> Column(
                        modifier = Modifier.fillMaxSize().padding(padding),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(text = uiState.error!!, style = MaterialTheme.typography.bodyLarge)
                        Spacer(Modifier.height(12.dp))
                        Button(onClick = { model.load() }) { Text("重试") }
                    }
                    else -> Unit
                }
            } else {
                // The item card, the company or user snapshot and the bottom spacer, each under a
                // fixed key.
                DetailBody(
                    detailListState,
                    model,
                    uiStateHolder,
                    infoId,
                    onCompanyClick,
                    onInfoClick,
                    tokenState,
                    onLoginRequired,
                    onUserClick,
                    imagePreviewStartIndex,
                    showImagePreview,
                    padding,
                )
            }
        }
        // Visible only while a dial target is set. Confirming dials the number and clears the
        // target, and cancelling or dismissing clears it without dialling.
        dialContactTarget.value?.let { target ->
            AlertDialog(
                onDismissRequest = { clearDialTarget(dialContactTarget) },
                confirmButton = { DialButton(context, target, dialContactTarget) },
                dismissButton = { DialContactDismissButton(dialContactTarget) },
                title = contactTitle,
                text = { DialTargetContent(target) },
            )
        }
        // context as? ComponentActivity yields null when the context is not an activity, and that
        // null is passed on to the sheet.
        if (showShare.value && sharePayload != null) {
            ShareBottomSheet(
                visible = true,
                payload = sharePayload,
                onDismiss = { clearDetailScreenSecondFlag(showShare) },
                activity = context as? ComponentActivity
            )
        }
        // 全屏图集预览
        if (showImagePreview.value && uiState.detail != null) {
            // The non-null assertion matches the check in the enclosing condition. uiState is a
            // delegated property, so the compiler cannot smart-cast it.
            val previewDetail = uiState.detail!!
            // Cached against video_urls only, so model.videoUrls() is called again only when that
            // field changes.
            val videoUrls = remember(previewDetail.video_urls) {
                model.videoUrls()
            }
            // Items are rebuilt when the images, the video list or the video covers change.
            // initialIndex is the index recorded by the last media tap.
            val previewItems = remember(previewDetail.image_urls, videoUrls, previewDetail.video_cover_urls) {
                buildDetailMediaPreviewItems(videoUrls, previewDetail.image_urls, previewDetail.video_cover_urls)
            }
            // Favouriting from the preview goes through toggleFavorite, so it does the same token
            // check as the bottom dock.
            MediaFullscreenPreview(
                pages = previewItems,
                initialPage = imagePreviewStartIndex.intValue,
                onClose = { clearDetailScreenFirstFlag(showImagePreview) },
                context = context,
                isFavorite = uiState.favorited,
                onFavorite = toggleFavorite
            )
        }
    }
}

/*
 * Builds the top bar of the detail screen and the click handlers that the detail screen hands to
 * its controls. The composable reads and writes a category `MutableState` owned by its caller. The
 * handlers share one pattern: a loading guard, then a session check that routes blank sessions to
 * `onLoginRequired`, then work launched through `DetailViewModel` or a caller's `CoroutineScope`.
 * Results come back as toasts, as state writes such as `wantLoading` or `dialTarget`, or through
 * caller callbacks.
 */

/**
 * Renders nothing at all when `showBack` is false, so the caller gets no bar and no status-bar
 * padding. Otherwise a single row holds back, search, publish and share, and both typed searches
 * and picked suggestions go through `onHomeSearch`.
 */
@Composable
private fun DetailTopBarContent(
    showBack: Boolean,
    onBack: () -> Unit,
    onHomeSearch: (keyword: String, category: SearchCategory) -> Unit,
    onPublish: () -> Unit,
    onShare: () -> Unit,
    homeSearchCategory: MutableState<SearchCategory>,
) {
    if (!showBack) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .statusBarsPadding()
            .padding(top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The minimum height equal to `DetailTopBarHeight` gives the back tap target the bar's
        // full height, even though the icon itself is smaller.
        Box(
            modifier = Modifier
                .clickable(onClick = onBack)
                .sizeIn(minWidth = 32.dp, minHeight = DetailTopBarHeight)
                .padding(start = 12.dp, end = 4.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            AppBackIcon()
        }
        Spacer(Modifier.width(12.dp))
        // With `weight(1f)`, the search entry takes whatever width is left after the back box, the
        // spacer and the two trailing buttons. Picking a category writes into the caller's state,
        // so the choice outlives recomposition.
        HomeSearchEntry(
            category = homeSearchCategory.value,
            onCategoryChange = { homeSearchCategory.value = it },
            onEntryClick = { keyword, category -> onHomeSearch(keyword, category) },
            modifier = Modifier
                .weight(1f)
                .padding(end = 4.dp),
            onSearchClick = { keyword, category -> onHomeSearch(keyword, category) },
            borderColor = DetailPrimaryGreen,
            categoryEnabled = true,
        )
        DetailTopPublishButton(onPublish, Modifier.padding(end = 4.dp))
        DetailTopShareButton(onShare)
    }
}

// Empty callbacks.
private fun detailIgnoreTextAndIndex(text: String, index: Int) = Unit

private fun detailNoOpFirst() = Unit

private fun detailIgnoreIntFirst(value: Int) = Unit

private fun detailIgnoreIntSecond(value: Int) = Unit

private fun detailNoOpSecond() = Unit

private fun detailIgnoreLong(value: Long) = Unit

private fun detailIgnoreIntThird(value: Int) = Unit

/**
 * These wrappers only read or write `.value` or `.intValue`. A read inside composition still
 * subscribes the caller to changes, exactly as a direct access would.
 */
private fun detailDialTarget(state: MutableState<DialContactTarget>): DialContactTarget = state.value

private fun detailFlagOne(state: MutableState<Boolean>): Boolean = state.value

private fun detailSetFlagOne(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailIntValue(state: MutableIntState): Int = state.intValue

private fun detailFlagTwo(state: MutableState<Boolean>): Boolean = state.value

private fun setShareSheetShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun detailTextValue(state: State<String>): String = state.value

private fun detailCategoryValue(state: MutableState<SearchCategory>): SearchCategory = state.value

private fun readWantLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setWantLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Each call returns a new list state positioned at the first item. Nothing is remembered here, so
 * the caller must hold on to the instance to keep scroll position.
 */
private fun detailListState(): LazyListState = LazyListState()

/**
 * The flag is raised only for a non-null payload, and a null payload leaves the current value
 * untouched. Nothing here lowers the flag again.
 */
private fun detailShowShareSheet(payload: ShareSheetPayload?, state: MutableState<Boolean>) {
    if (payload != null) {
        setShareSheetShown(state, true)
    }
}

/**
 * Taps are ignored while a favorite request is loading. The tracked "favor" value is the state the
 * tap asks for, the negation of the current one: a currently favorited info logs false.
 */
private fun detailOnFavoriteClick(
    onLoginRequired: () -> Unit,
    infoId: Int,
    viewModel: DetailViewModel,
    uiState: State<DetailUiState>,
    session: State<String>,
) {
    if (readDetailUiState(uiState).favoriteLoading) return
    if (detailTextValue(session).isBlank()) {
        onLoginRequired()
    } else {
        BehaviorTracker.track(
            "favorite_click",
            mapOf(
                "source" to "detail",
                "content_type" to "info",
                "info_id" to infoId,
                "favor" to !readDetailUiState(uiState).favorited,
            ),
        )
        viewModel.toggleFavoriteAsync(::detailOnFavoriteResult)
    }
}

/**
 * Success shows a toast whose wording depends on the new favorited value.
 */
private fun detailOnFavoriteResult(result: Result<Boolean>) {
    result.onSuccess { favorited ->
        AppToast.show(if (favorited) "收藏成功" else "取消收藏成功")
    }
    val error = result.exceptionOrNull()
    // A toggle that is already running reports "favorite busy" and gets no toast.
    if (error != null && error.message != "favorite busy") {
        // Every other failure is turned into toast text by `mapHttpFailureMessage`, which is also
        // given a fallback message.
        AppToast.show(mapHttpFailureMessage(error, "操作失败"))
    }
}

/**
 * `wantLoading` acts as a one-at-a-time lock for the want action. An `ownerId` of 0 stands in for
 * a missing detail or user. The own-info branch needs both ids positive and equal: user 5 viewing
 * owner 5 calls `onOwnInfo`, while user 5 viewing a missing owner goes on to `onWant`.
 */
private fun detailOnWantClick(
    onLoginRequired: () -> Unit,
    currentUserId: Int,
    onOwnInfo: (Int) -> Unit,
    infoId: Int,
    scope: CoroutineScope,
    wantLoading: MutableState<Boolean>,
    session: State<String>,
    uiState: State<DetailUiState>,
    onWant: suspend (Int) -> Unit,
) {
    if (readWantLoading(wantLoading)) return
    if (detailTextValue(session).isBlank()) {
        onLoginRequired()
        return
    }
    val ownerId = readDetailUiState(uiState).detail?.user?.user_id ?: 0
    // The viewer is the owner of this info.
    if (currentUserId > 0 && ownerId > 0 && currentUserId == ownerId) {
        onOwnInfo(infoId)
        return
    }
    // The flag is set before launching, so a second tap that arrives before the coroutine runs
    // already finds it true and returns.
    setWantLoading(wantLoading, true)
    scope.launch {
        try {
            onWant(infoId)
        } finally {
            // Clearing the flag in `finally` resets it even when `onWant` throws or the coroutine
            // is cancelled, so the button never stays locked.
            setWantLoading(wantLoading, false)
        }
    }
}

/**
 * This follows the same guard and login order as the favorite handler, but keys on `phoneLoading`
 * and leaves the real work to a launched coroutine.
 */
private fun detailOnContactClick(
    onLoginRequired: () -> Unit,
    scope: CoroutineScope,
    uiState: State<DetailUiState>,
    session: State<String>,
    viewModel: DetailViewModel,
    infoId: Int,
    dialTarget: MutableState<DialContactTarget?>,
) {
    if (readDetailUiState(uiState).phoneLoading) return
    if (detailTextValue(session).isBlank()) {
        onLoginRequired()
        return
    }
    scope.launch {
        // A ready phone number replaces the previous target once the call completes; the other
        // outcomes only show a toast.
        contactClick(viewModel, infoId, uiState, dialTarget)
    }
}

/*
 * Builds pieces of the item detail screen in Compose: a bottom action dock, and a body that shows
 * a spinner, an error text or a scrolling list of media and snapshot cards. Both composables take
 * `uiState` and read it through readDetailUiState each time a field is needed, so every
 * branch follows the latest state. Search callbacks forward a keyword with the route type of a
 * `SearchCategory`. The list uses fixed item keys so rows keep their identity when the state
 * changes.
 */

internal fun DetailScreen_lambda_142_lambda_86_lambda_85_lambda_80_lambda_79(state: MutableState<SearchCategory>, it: SearchCategory) {
    writeSearchCategory(state, it)
}

// Forwards a search using the route type of the chosen category.
internal fun searchWithCategory(redirectTo: (String, Int) -> Unit, keyword: String, category: SearchCategory) {
    redirectTo.invoke(keyword, category.routeType)
}

/**
 * Same forwarding as the function above, kept as a separate entry point for a second caller.
 */
internal fun DetailScreen_lambda_142_lambda_86_lambda_85_lambda_84_lambda_83(redirectTo: (String, Int) -> Unit, keyword: String, category: SearchCategory) {
    redirectTo.invoke(keyword, category.routeType)
}

/**
 * Emits nothing unless `showDock` is true and a detail is loaded, so the dock never offers actions
 * before there is an item to act on.
 */
@Composable
internal fun DetailBottomDockSlot(
    showDock: Boolean,
    isOrderMode: Boolean,
    onFavoriteClick: () -> Unit,
    onContactClick: () -> Unit,
    onPrimaryClick: () -> Unit,
    uiState: State<DetailUiState>,
    primaryLoading: MutableState<Boolean>,
    orderEnabled: State<Boolean>,
    wantEnabled: State<Boolean>
) {
    if (showDock && readDetailUiState(uiState).detail != null) {
        val favorited = readDetailUiState(uiState).favorited
        // DetailBottomDock takes its arguments by position, so this order must match its parameter
        // list.
        val favoriteLoading = readDetailUiState(uiState).favoriteLoading
        // The primary action label and whether it shows follow the order mode.
        DetailBottomDock(
            favorited,
            onFavoriteClick,
            onContactClick,
            onPrimaryClick,
            readDetailUiState(uiState).phoneLoading,
            favoriteLoading,
            readWantLoading(primaryLoading),
            if (isOrderMode) "生成订单" else "我想要",
            if (isOrderMode) readOrderEnabled(orderEnabled) else readWantEnabled(wantEnabled)
        )
    }
}

/**
 * The branches are exclusive and checked in order: loading wins over error, and error wins over
 * content. If none applies, for example not loading with no error and no detail, nothing is drawn.
 */
@Composable
internal fun DetailBody(listState: LazyListState, model: DetailViewModel, uiState: State<DetailUiState>, infoId: Int, onCompanyClick: (Int) -> Unit, onInfoClick: (Int) -> Unit, tokenState: State<String>, onLoginRequired: () -> Unit, onOpenUser: ((Int) -> Unit)?, imagePreviewStartIndex: MutableIntState, showImagePreview: MutableState<Boolean>, padding: PaddingValues) {
    if (readDetailUiState(uiState).loading) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else if (readDetailUiState(uiState).error != null) {
        Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // The elvis fallback is needed because `error` is read again here rather than
            // smart-cast; it only yields an empty string if this second read returns null.
            Text(readDetailUiState(uiState).error ?: "")
        }
    } else if (readDetailUiState(uiState).detail != null) {
        // The `!!` relies on the non-null check just above returning the same detail.
        val detail = readDetailUiState(uiState).detail !!
        // Keyed on `detail.video_urls`, so `model.videoUrls()` runs again only when that list
        // changes, not on every recomposition.
        val videoUrls = remember(detail.video_urls) {
            model.videoUrls()
        }
        // Preview items are rebuilt whenever the images, the resolved video URLs or the covers
        // change.
        val mediaItems = remember(
            detail.image_urls,
            videoUrls,
            detail.video_cover_urls
        ) {
            buildDetailMediaPreviewItems(videoUrls, detail.image_urls, detail.video_cover_urls)
        }
        // Background comes before padding in the chain, so the page colour also fills the padded
        // area.
        LazyColumn(modifier = Modifier.fillMaxSize().background(PageBg).padding(padding), state = listState) {
            // Fixed keys let LazyColumn keep each row's scroll and remembered state across
            // updates.
            item(key = "detail-main") {
                DetailScreenItemContent(detail, mediaItems, model, imagePreviewStartIndex, showImagePreview)
            }
            // The key includes `company_id`, so a different company gets a new row instead of
            // reusing the old one's state.
            readDetailUiState(uiState).companySnapshot?.let { data ->
                item(key = "snapshot-" + data.company_id) {
                    CompanyItem(detail, data, infoId, onCompanyClick, onInfoClick, uiState, tokenState, onLoginRequired, model)
                }
            }
            // The user card is only added when the detail has no company attached.
            if (detail.company == null && readDetailUiState(uiState).userSnapshot != null) {
                val snapshot = readDetailUiState(uiState).userSnapshot !!
                item(key = "user-snapshot-" + snapshot.user_id) {
                    UserItem(snapshot, infoId, onOpenUser, onInfoClick, uiState, tokenState, onLoginRequired, model)
                }
            }
            // Keeps 16dp of empty space after the last card.
            item(key = "bottom-spacer") {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/*
 * Provides detail-screen composables and state helpers: a dismiss button that clears a
 * dial-contact target, two flag resetters, and a price/quantity row whose layout depends on which
 * values are non-blank. The row reads its available width through BoxWithConstraints and passes
 * pixel widths to auto-sizing text. One remembered TextMeasurer is shared by every branch.
 */
@Composable
internal fun DialContactDismissButton(state: MutableState<DialContactTarget?>) {
	// remember keeps a single lambda instance across recompositions, so TextButton always receives
	// the same onClick.
	val onDismiss = remember { { clearDialContactTarget(state) } }
	TextButton(onClick = onDismiss) {
		cancelLabel()
	}
}

/**
 * Clearing to null is how the dismiss button resets the target.
 */
internal fun clearDialContactTarget(variable: MutableState<DialContactTarget?>) {
	variable.value = null
}

internal fun clearDetailScreenSecondFlag(variable: MutableState<Boolean>) {
	variable.value = false
}

internal fun clearDetailScreenFirstFlag(variable: MutableState<Boolean>) {
	variable.value = false
}

@Composable
private fun DetailPriceMetaRow(
	price: String,
	quantity: String
) {
	val measurer = rememberTextMeasurer()
	val gap = 12.dp
	val hasPrice = price.isNotBlank()
	val hasQuantity = quantity.isNotBlank()
	// When only one of the two values is present it gets the full row width.
	if (!hasPrice && hasQuantity) {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			// Converts the dp width to whole pixels for the text measurer.
			val maxPx = with(LocalDensity.current) {
				maxWidth.roundToPx()
			}
			DetailPriceMetaRowQuantityText(visible = hasQuantity, text = quantity, measurer = measurer, modifier = Modifier, autoSize = true, maxWidth = maxPx )
		}
	} else if (hasPrice && !hasQuantity) {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			val maxPx = with(LocalDensity.current) {
				maxWidth.roundToPx()
			}
			AutoSizePriceText(price, maxPx, measurer)
		}
	} else {
		BoxWithConstraints(modifier  = Modifier.fillMaxWidth()) {
			DetailPriceMetaRowContent(measurer, quantity, price, gap, this, hasQuantity)
		}
	}
}

@Composable
private fun DetailPriceMetaRowQuantityText(
	visible: Boolean,
	text: String,
	measurer: TextMeasurer,
	modifier: Modifier = Modifier,
	autoSize: Boolean = false,
	maxWidth: Int = 0
) {
	if (!visible) {
		return
	}
	// Auto-sizing needs a positive width; otherwise the text is drawn at a fixed size on one line.
	if (autoSize && maxWidth > 0) {
		AutoSizeDetailMetaText(text, maxWidth, measurer, modifier)
		return
	}
	DetailMetaText(text, modifier, maxLines = 1)
}

/*
 * Draws single media entries for a detail page and adds thin helpers that read or assign Compose
 * state holders. The media block picks its layout by item kind: a video gets a fixed 16:9 clipped
 * box with a cover, and an image gets a width-fitted image. Both kinds pass their list index to
 * the caller's preview callback. The helpers only touch `value` or `intValue`, so reads made
 * during composition subscribe to changes and writes trigger recomposition.
 */
// One media entry of the detail page: a 16:9 video cover or a full-width image, both opening the preview.
@Composable
private fun DetailMediaItemBlock(
    index: Int,
    item: DetailMediaPreviewItem,
    onPreviewClick: (Int) -> Unit,
) {
    val isVideo = item is DetailMediaPreviewItem.Video
    // The spacer comes before the item, so even the first entry gets a gap: 12dp for a video and
    // 8dp for an image.
    Spacer(modifier = Modifier.height(if (isVideo) 12.dp else 8.dp))
    when (item) {
        is DetailMediaPreviewItem.Video -> {
            // Padding comes before aspectRatio, so the height follows the inner width. For
            // example, 392dp wide minus 32dp of padding gives a 360dp by 202.5dp box. Clip comes
            // before clickable, so the ripple keeps the rounded corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .aspectRatio(16f / 9f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onPreviewClick(index) },
                contentAlignment = Alignment.TopStart,
            ) {
                // A null poster falls back to the video URL. Either way the cover carries the
                // play badge.
                val displayUrl = item.poster ?: item.url
                MediaCover(
                    url = displayUrl,
                    modifier = Modifier.fillMaxSize(),
                    showPlayBadge = true,
                    isVideo = true,
                )
            }
        }
        is DetailMediaPreviewItem.Image -> {
            // The clickable area excludes the 16dp side padding, because padding is applied first.
            WidthFixImage(
                url = item.display,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clickable { onPreviewClick(index) },
            )
        }
    }
}

// Readers and writers for the detail screen's state holders.
fun readDetailUiState(state: State<DetailUiState>): DetailUiState = state.value

private fun readMockUserProfile(
    state: State<MockUserProfile>
): MockUserProfile = state.value

private fun writeSearchCategory(
    state: MutableState<SearchCategory>,
    value: SearchCategory,
) {
    state.value = value
}

private fun readDetailTitle(state: State<String?>): String? = state.value

fun writeDialContactTarget(
    state: MutableState<DialContactTarget?>,
    value: DialContactTarget?,
) {
    // Passing null clears the target.
    state.value = value
}

private fun readOrderEnabled(state: State<Boolean>): Boolean = state.value

private fun readSavedAccounts(state: State<List<SavedAccount>>): List<SavedAccount> =
    state.value

private fun readDetailSubtitle(state: State<String?>): String? = state.value

private fun readWantEnabled(state: State<Boolean>): Boolean = state.value

private fun writeDetailText(
    state: MutableState<String?>,
    value: String?,
) {
    state.value = value
}

private fun writeDetailIndex(
    state: MutableIntState,
    value: Int,
) {
    // `intValue` writes the primitive int without boxing it.
    state.intValue = value
}

/**
 * A media tap records the tapped index before opening the preview, so the preview starts at the
 * tapped item.
 */
private fun DetailMediaSelected(
    selectedIndexState: MutableIntState,
    previewState: MutableState<Boolean>,
    index: Int,
) {
    writeDetailIndex(selectedIndexState, index)
    detailSetFlagOne(previewState, true)
}
