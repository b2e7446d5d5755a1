/*
 * Builds the detail screen's company and user snapshot items, each with a favorite toggle, plus
 * the content and button of a dial prompt for a contact. Each item composable reads one
 * DetailUiState snapshot for its flags and hands click lambdas to a section composable. A favorite
 * click checks, in order, the in-flight loading flag and then the auth token. Only then does it
 * ask DetailViewModel to toggle asynchronously, with a result callback that shows a toast. The
 * dial target lives in a MutableState<DialContactTarget?> that is set to null after the dial
 * intent is launched.
 */
package com.telrelia.app.ui.detail

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telrelia.app.analytics.BehaviorTracker
import com.telrelia.app.data.api.CompanySnapshotData
import com.telrelia.app.data.api.InfoDetailData
import com.telrelia.app.data.api.UserSnapshotData
import com.telrelia.app.data.api.mapHttpFailureMessage
import com.telrelia.app.ui.components.AppToast

/**
 * Passes the tab index to setSelectedPage first and only then sets the scroll flag to true, so
 * whatever reacts to the flag sees the new index.
 */
private fun onTabSelected(
    selectedTabState: MutableIntState,
    shouldScrollState: MutableState<Boolean>,
    targetIndex: Int,
) {
    setSelectedPage(selectedTabState, targetIndex)
    setFlag(shouldScrollState, true)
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
    val ui = uiState(uiStateState)
    CompanySnapshotSection(
        snapshot = snapshot,
        address = address,
        infoId = infoId,
        isFavorite = ui.companyFavorited,
        onClick = { onCompanyClicked(onCompanyClick, snapshot) },
        onContactClick = onContactClick,
        onFavoriteClick = {
            onCompanyFavoriteClick(onLoginRequired, snapshot, infoId, viewModel, uiStateState, authTokenState)
        },
        isFavoriteLoading = ui.companyFavoriteLoading,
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
    if (uiState(uiStateState).companyFavoriteLoading) return
    // A blank token, including an all-whitespace one, routes to login and skips both tracking and
    // the request.
    if (authToken(authTokenState).isBlank()) {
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
            "favor" to !uiState(uiStateState).companyFavorited,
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
    val ui = uiState(uiStateState)
    UserSnapshotSection(
        snapshot = data,
        infoId = infoId,
        isFavorite = ui.userFavorited,
        onClick = { onUserClicked(onUserClick, data) },
        onContactClick = onContactClick,
        onFavoriteClick = {
            onUserFavoriteClick(onLoginRequired, viewModel, uiStateState, authTokenState)
        },
        isFavoriteLoading = ui.userFavoriteLoading,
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
    if (uiState(uiStateState).userFavoriteLoading) return
    if (authToken(authTokenState).isBlank()) {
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
    setDialTarget(contactDialTargetState, null)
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
    context.startActivity(intent)
    // The target is cleared only after startActivity returns, so if launching throws, the target
    // stays set.
    setDialTarget(contactDialTargetState, null)
}
