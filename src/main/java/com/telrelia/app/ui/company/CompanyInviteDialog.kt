/*
 * Shows a modal invite panel where the user picks a company and a job title, searches users by
 * full name or phone number, selects some of them and sends an invitation. All data and actions go
 * through CompanyInviteViewModel: the dialog reads its state (options, loading flags, keyword,
 * results, selection, canSend, submitting) and calls its methods on clicks, while only the two
 * dropdown open flags live in local Compose state. On entry and whenever companyId changes, the
 * dialog preselects that company, loads both option lists and clears any earlier search. The
 * private composables below draw the dropdown triggers, the window dim, the empty-list message and
 * each result row.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.MyCompanyItem
import com.telrelia.app.data.api.ProfileOption
import com.telrelia.app.data.api.UserSearchResultItem
import com.telrelia.app.media.resolveMediaUrl
import com.telrelia.app.ui.components.AppToastHost

/**
 * Passed to Window.setDimAmount, which takes 0 (no dim) to 1 (fully opaque), so the screen behind
 * the dialog is darkened by just under half.
 */
private const val InviteDialogScrimAlpha = 0.45f

/**
 * Accent for the selected company, job and user, the text cursor, the search button background and
 * the enabled send label.
 */
private val InviteDialogGreen = Color(0xFF11B658)

private val InviteDialogTextPrimary = Color(0xFF1D232F)

/**
 * Hint colour for placeholders, empty-list messages, phone numbers, the dropdown arrow and the
 * disabled send label.
 */
private val InviteDialogTextHint = Color(0xFF8A93A3)

internal val InviteDialogLine = Color(0xFFEEEEEE)

private val InviteDialogTriggerBg = Color(0xFFFAFBFC)

/**
 * Background of a result row whose user is currently in the view model's selection.
 */
private val InviteDialogRowSelected = Color(0xFFEAF9F2)

private val InviteDialogCancelText = Color(0xFF1F2532)

/**
 * Clips the whole panel, so the white background and every child row are cut to the rounded
 * corners.
 */
private val InviteDialogPanelShape = RoundedCornerShape(12.dp)

/**
 * onSent is not called here directly but handed to model.send, so the view model decides when the
 * send has finished; onDismiss is wired to both the outside tap and the cancel button.
 */
@Composable
fun CompanyInviteDialog(
    companyId: Int,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
    source: String = "",
    model: CompanyInviteViewModel = viewModel(
        key = "company_invite_$companyId",
        factory = CompanyInviteViewModelFactory(companyId, source),
    ),
) {
    // Only one of the two menus is ever opened at a time, because each trigger's click closes the
    // other flag before opening its own.
    var companyMenuOpen by remember { mutableStateOf(false) }
    var jobMenuOpen by remember { mutableStateOf(false) }

    // Keyed on companyId, so it runs once on first composition and again only if the caller passes
    // a different id. The preselection happens first, then both option lists are requested and the
    // search is reset, so reopening the dialog does not show results from an earlier search.
    LaunchedEffect(companyId) {
        model.selectCompany(companyId)
        model.loadCompanies()
        model.loadJobTitles()
        model.resetSearch()
    }

    // With the platform default width turned off, the panel's own width rules below decide its
    // size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Emits no layout, only applies the dim amount to this dialog's window as a side effect.
        InviteDialogScrim(InviteDialogScrimAlpha)

        // widthIn comes before fillMaxWidth, so the panel fills the window up to a cap of 320dp:
        // on a 300dp-wide window it is 300dp wide, on a 400dp-wide one 320dp.
        Column(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .clip(InviteDialogPanelShape)
                .background(Color.White),
        ) {
            Column(Modifier.padding(horizontal = 16.dp)) {
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "邀请加入企业",
                    color = InviteDialogTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(14.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("企业", color = InviteDialogTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // The weighted spacer takes all free width, which pushes the trigger and its
                    // menu to the right edge.
                    Spacer(Modifier.weight(1f))
                    // The Box anchors the DropdownMenu to the trigger, so the menu opens at the
                    // trigger's position.
                    Box {
                        // With no company name yet, the label falls back to a loading text while
                        // companiesLoading is true and to a choose-a-company prompt otherwise.
                        // Each click requests the company list again before opening the menu.
                        InviteDropdownTrigger(
                            text = model.selectedCompanyName.ifBlank {
                                if (model.companiesLoading) "加载中…" else "请选择企业"
                            },
                            showPlaceholder = model.selectedCompanyName.isBlank(),
                            onClick = {
                                model.loadCompanies()
                                jobMenuOpen = false
                                companyMenuOpen = true
                            },
                        )
                        DropdownMenu(
                            expanded = companyMenuOpen,
                            onDismissRequest = { companyMenuOpen = false },
                            containerColor = InviteDialogTriggerBg,
                        ) {
                            // An empty list still shows one hint item, loading or none available,
                            // and tapping it requests the list again instead of selecting
                            // anything.
                            if (model.companyOptions.isEmpty()) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (model.companiesLoading) "加载中…" else "暂无可邀请的企业",
                                            color = InviteDialogTextHint,
                                            fontSize = 15.sp,
                                        )
                                    },
                                    onClick = { model.loadCompanies() },
                                )
                            } else {
                                // The highlight comes from comparing selectedCompanyId with each
                                // item's company_id. Blank company names get a fixed fallback
                                // label, and long ones are cut to one line with an ellipsis.
                                model.companyOptions.forEach { item: MyCompanyItem ->
                                    DropdownMenuItem(
                                        text = {
                                            val selected = model.selectedCompanyId == item.company_id
                                            Text(
                                                text = item.company_name.ifBlank { "未命名企业" },
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                color = if (selected) InviteDialogGreen else InviteDialogTextPrimary,
                                                fontSize = 15.sp,
                                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                            )
                                        },
                                        onClick = {
                                            companyMenuOpen = false
                                            model.selectCompany(item.company_id)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))

                Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("职位", color = InviteDialogTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Box {
                        // Same pattern as the company trigger, except that the label has no
                        // loading variant: it shows the chosen job title name or a choose prompt.
                        InviteDropdownTrigger(
                            text = model.selectedJobTitleName.ifBlank { "请选择职位" },
                            showPlaceholder = model.selectedJobTitleName.isBlank(),
                            onClick = {
                                model.loadJobTitles()
                                companyMenuOpen = false
                                jobMenuOpen = true
                            },
                        )
                        DropdownMenu(
                            expanded = jobMenuOpen,
                            onDismissRequest = { jobMenuOpen = false },
                            containerColor = InviteDialogTriggerBg,
                        ) {
                            // Mirrors the company menu: a single hint item that retries
                            // loadJobTitles when there are no options.
                            if (model.jobTitleOptions.isEmpty()) {
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (model.jobTitlesLoading) "加载中…" else "暂无职位",
                                            color = InviteDialogTextHint,
                                            fontSize = 15.sp,
                                        )
                                    },
                                    onClick = { model.loadJobTitles() },
                                )
                            } else {
                                // A job option counts as selected when model.jobTitle equals its
                                // id. Clicking closes the menu before passing the id to
                                // selectJobTitle.
                                model.jobTitleOptions.forEach { option: ProfileOption ->
                                    DropdownMenuItem(
                                        text = {
                                            val selected = model.jobTitle == option.id
                                            Text(
                                                text = option.name,
                                                color = if (selected) InviteDialogGreen else InviteDialogTextPrimary,
                                                fontSize = 15.sp,
                                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                            )
                                        },
                                        onClick = {
                                            jobMenuOpen = false
                                            model.selectJobTitle(option.id)
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))

                HorizontalDivider(thickness = 0.5.dp, color = InviteDialogLine)
                Spacer(Modifier.height(12.dp))

                // Outer row draws one rounded border around both the text field and the search
                // button, so they read as a single control.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(4.dp)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(horizontal = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every edit goes straight to updateKeyword, so the view model owns the
                        // text. The keyboard's Search action calls submitSearch, the same as the
                        // button. The hint inside decorationBox is drawn only while the keyword is
                        // empty.
                        BasicTextField(
                            value = model.keyword,
                            onValueChange = model::updateKeyword,
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            textStyle = MaterialTheme.typography.bodyLarge.copy(
                                color = MaterialTheme.colorScheme.onSurface,
                            ),
                            cursorBrush = SolidColor(InviteDialogGreen),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { model.submitSearch() }),
                            decorationBox = { inner ->
                                if (model.keyword.isEmpty()) {
                                    Text(
                                        text = "搜索用户全称或手机号",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 14.sp,
                                    )
                                }
                                inner()
                            },
                        )
                    }
                    // While searching, the button fades to 60% alpha and its clickable is
                    // disabled, so a second click cannot start another search until the current
                    // one ends.
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .widthIn(min = 64.dp)
                            .background(InviteDialogGreen.copy(alpha = if (model.searching) 0.6f else 1f))
                            .clickable(enabled = !model.searching) { model.submitSearch() }
                            .padding(horizontal = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = if (model.searching) "搜索中" else "搜索",
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))

                // The branches are checked in order. Searching with no results shows a searching
                // message; no results before any search shows the entry prompt; no results after a
                // search shows not-found. If results already exist, the list stays on screen
                // during a new search instead of being replaced by the searching message.
                when {
                    model.searching && model.results.isEmpty() -> InviteListPlaceholder("搜索中…")
                    model.results.isEmpty() -> InviteListPlaceholder(
                        if (!model.hasSearched) "输入用户全称或手机号后点击搜索" else "未找到匹配的用户",
                    )
                    else -> {
                        // The list and InviteListPlaceholder share the 210dp height, so the panel
                        // keeps the same size when it switches between message and results.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(210.dp),
                        ) {
                            // user_id is the item key, so results must not repeat a user_id, since
                            // LazyColumn rejects duplicate keys. A row is selected when the
                            // selected user has that same id, and tapping a row hands the whole
                            // item to selectUser.
                            items(
                                model.results,
                                key = { it.user_id },
                            ) { item ->
                                InviteUserRow(
                                    item = item,
                                    selected = model.selectedUser?.user_id == item.user_id,
                                    onClick = { model.selectUser(item) },
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))

            HorizontalDivider(thickness = 0.5.dp, color = InviteDialogLine)
            // Bottom action row of two equal halves split by a 0.5dp line; each half is a
            // full-height tap target.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("取消", color = InviteDialogCancelText, fontSize = 16.sp)
                }
                Box(
                    Modifier
                        .width(0.5.dp)
                        .fillMaxHeight()
                        .background(InviteDialogLine),
                )
                // Clicks are accepted only while canSend is true, and the send itself and the
                // callback to onSent are left to the view model.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f)
                        .clickable(enabled = model.canSend) {
                            model.send(onSent)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The label switches to the sending text from submitting, while its colour and
                    // weight follow canSend alone.
                    Text(
                        text = if (model.submitting) "发送中…" else "发送邀请",
                        color = if (model.canSend) InviteDialogGreen else InviteDialogTextHint,
                        fontSize = 16.sp,
                        fontWeight = if (model.canSend) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }

            // Composed inside the dialog's content, so it belongs to the dialog window and not to
            // the screen behind it.
            AppToastHost()
        }
    }
}

/**
 * Clickable pill that shows the current choice or a placeholder plus a down arrow. It is capped at
 * 210dp wide, with one line and an ellipsis, so a long company name cannot push the row label out.
 */
@Composable
private fun InviteDropdownTrigger(
    text: String,
    showPlaceholder: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .widthIn(max = 210.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(InviteDialogTriggerBg)
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = if (showPlaceholder) InviteDialogTextHint else InviteDialogTextPrimary,
            fontSize = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text("▾", color = InviteDialogTextHint, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp))
    }
}

/**
 * Uses the DisposableEffect only to get a keyed side effect: it reruns when the view or the alpha
 * changes, and onDispose is empty, so the dim amount is never restored.
 */
@Composable
private fun InviteDialogScrim(alpha: Float) {
    val view = LocalView.current
    DisposableEffect(view, alpha) {
        // Inside a Compose Dialog, the content view's parent provides the dialog window. If that
        // cast fails, window is null and the dim is left unchanged.
        val window = (view.parent as? DialogWindowProvider)?.window
        window?.setDimAmount(alpha)
        onDispose { }
    }
}

/**
 * Centred message in a box of the same 210dp height as the results list, used for the loading,
 * prompt and not-found states.
 */
@Composable
private fun InviteListPlaceholder(text: String) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(210.dp)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = InviteDialogTextHint, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

/**
 * One search result: avatar, name, optional phone line and a check mark. The whole row is the tap
 * target, and its background switches to the selected tint.
 */
@Composable
internal fun InviteUserRow(
    item: UserSearchResultItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) InviteDialogRowSelected else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Remembered per avatar value, so the URL is resolved again only when the avatar changes.
        // If the resolved URL is blank, the model becomes the default drawable's resource id, so
        // AsyncImage receives either a String or an Int. Placeholder and error use that same
        // drawable.
        val avatarData = remember(item.avatar) {
            resolveMediaUrl(item.avatar.orEmpty()).ifBlank { R.drawable.user_default }
        }
        AsyncImage(
            model = avatarData,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            placeholder = painterResource(R.drawable.user_default),
            error = painterResource(R.drawable.user_default),
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Color(0xFFE8E8E8)),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A blank username falls back to a prefix plus the id, so user 42 shows as 用户42.
            Text(
                text = item.username.ifBlank { "用户${item.user_id}" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = InviteDialogTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // isNullOrEmpty lets phone_display be used as non-null text below, and the second line
            // is left out entirely when there is no phone.
            if (!item.phone_display.isNullOrEmpty()) {
                Text(
                    text = item.phone_display,
                    color = InviteDialogTextHint,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
        // The check mark repeats the selection shown by the row tint, and it appears only for
        // selected users.
        if (selected) {
            Text(
                text = "✓",
                color = InviteDialogGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 6.dp),
            )
        }
    }
}
