/*
 * Shows a single company invitation, looked up by its id. The screen asks its view model to load
 * the invite, then shows one of four things: a spinner, an error, a not-found notice, or the
 * invite card with action buttons below it. InviteCardBody draws the company header, the status
 * badge and the inviter rows from CompanyInviteCardData, using InviteField for each label/value
 * row. statusFallback and statusColor turn the numeric status into badge text and a colour. The
 * view model holds all the loading, error, card, canRespond and submitting state, and this
 * composable reads that state directly on each recomposition.
 */
package com.telrelia.app.ui.company

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.telrelia.app.R
import com.telrelia.app.data.api.CompanyInviteCardData
import com.telrelia.app.media.resolveCompanyCoverUrl
import com.telrelia.app.ui.components.MineSubPageTopBar

/**
 * Shared accent colour, used by the loading spinner, the accept button, the view-company button
 * and the badge for status 1.
 */
private val InviteDetailGreen = Color(0xFF11B658)

/**
 * The viewModel key includes inviteId, so each invite id gets its own view model in the current
 * owner. The factory passes the id in, and load() needs no arguments.
 */
@Composable
fun CompanyInviteDetailScreen(
    inviteId: Long,
    onBack: () -> Unit,
    onCompanyClick: (Int) -> Unit = {},
    vm: CompanyInviteDetailViewModel = viewModel(
        key = "company_invite_$inviteId",
        factory = CompanyInviteDetailViewModelFactory(inviteId)
    )
) {
    // Keyed on inviteId, so load() runs when the screen enters composition and again only if the
    // id changes. Ordinary recompositions caused by view model state changes do not start another
    // load.
    LaunchedEffect(inviteId) { vm.load() }
    Scaffold(
        topBar = { MineSubPageTopBar("企业邀请", onBack) },
        containerColor = Color(0xFFF5F6F8)
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The order of the branches matters. Loading is checked first, so a stale error or
            // card never shows during a reload, and an error wins over whatever card is held.
            when {
                vm.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = InviteDetailGreen)
                }
                vm.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(vm.error!!, color = Color(0xFF8A93A3), fontSize = 14.sp)
                }
                else -> {
                    val card = vm.card
                    // A finished load with no error but no card is shown as a missing invitation
                    // rather than as an error.
                    if (card == null) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text("邀请不存在", color = Color(0xFF8A93A3), fontSize = 14.sp)
                        }
                    } else {
                        Column(Modifier.fillMaxSize().padding(12.dp)) {
                            InviteCardBody(data = card, onCompanyClick = onCompanyClick)
                            // The weighted spacer takes up the remaining height and pushes the
                            // buttons to the bottom of the screen.
                            Spacer(Modifier.weight(1f))
                            // canRespond chooses between the decline/accept pair and a single
                            // button that opens the company page. The view model decides it, not
                            // the card's status here.
                            if (vm.canRespond) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Both buttons are disabled while submitting, so no second
                                    // respond call can start while one is in flight.
                                    // respond(false) declines the invite and respond(true) accepts
                                    // it.
                                    OutlinedButton(
                                        onClick = { vm.respond(false) },
                                        enabled = !vm.submitting,
                                        modifier = Modifier.weight(1f).height(46.dp),
                                        shape = RoundedCornerShape(23.dp)
                                    ) { Text("拒绝") }
                                    Button(
                                        onClick = { vm.respond(true) },
                                        enabled = !vm.submitting,
                                        modifier = Modifier.weight(1f).height(46.dp),
                                        shape = RoundedCornerShape(23.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = InviteDetailGreen,
                                            contentColor = Color.White
                                        )
                                    ) {
                                        // Only the accept button swaps its label for a small white
                                        // spinner while a response is being submitted.
                                        if (vm.submitting) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(18.dp),
                                                strokeWidth = 2.dp,
                                                color = Color.White
                                            )
                                        } else {
                                            Text("同意加入", fontSize = 16.sp)
                                        }
                                    }
                                }
                            } else {
                                // Enabled only when company_id is positive, the same guard the
                                // header row uses. An id of 0 or below is treated as having no
                                // company page to open.
                                Button(
                                    onClick = { onCompanyClick(card.company_id) },
                                    modifier = Modifier.fillMaxWidth().height(46.dp),
                                    shape = RoundedCornerShape(23.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = InviteDetailGreen,
                                        contentColor = Color.White
                                    ),
                                    enabled = card.company_id > 0
                                ) { Text("查看企业主页", fontSize = 16.sp) }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun InviteCardBody(
    data: CompanyInviteCardData,
    onCompanyClick: (Int) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp)
    ) {
        // The header row is clickable only for a positive company_id. The clip keeps the click
        // ripple inside the rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = data.company_id > 0) { onCompanyClick(data.company_id) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            val context = LocalContext.current
            // Remembered per cover_url, so the URL is resolved again only when the card's cover
            // changes, not on every recomposition.
            val coverUrl = remember(data.cover_url) { resolveCompanyCoverUrl(context, data.cover_url) }
            // The placeholder and the error image are the same default drawable, so a slow,
            // missing or failing cover all look the same.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                placeholder = painterResource(R.drawable.company_default),
                error = painterResource(R.drawable.company_default),
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(52.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFFF0F0F0))
            )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = data.company_name.ifBlank { "未知企业" },
                    color = Color(0xFF1D232F),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = data.status_text.ifBlank { statusFallback(data.status) },
                    color = statusColor(data.status),
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clip(RoundedCornerShape(4.dp))
                        .background(statusColor(data.status).copy(alpha = 0.1f))
                        .padding(horizontal = 6.dp, vertical = 1.dp)
                )
            }
            // The chevron only appears when the row is clickable, which keeps the visual hint in
            // line with the click guard above.
            if (data.company_id > 0) {
                Spacer(Modifier.width(6.dp))
                Text("›", color = Color(0xFFB9B9B9), fontSize = 18.sp)
            }
        }
        Spacer(Modifier.height(14.dp))
        HorizontalDivider(color = Color(0xFFF0F0F0))
        Spacer(Modifier.height(14.dp))
        InviteField(label = "邀请人", value = data.inviter_name.ifBlank { "—" })
        // The real-name row is skipped entirely when blank, instead of showing a dash like the
        // inviter name does.
        if (data.inviter_realname.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            InviteField(label = "姓名", value = data.inviter_realname)
        }
        Spacer(Modifier.height(10.dp))
        // A blank job title falls back to the generic member label instead of leaving the value
        // empty.
        InviteField(label = "拟任职位", value = data.job_title_name.ifBlank { "成员" })
        // The explanatory note about becoming a member appears only for status 0, the pending
        // state in statusFallback.
        if (data.status == 0) {
            Spacer(Modifier.height(14.dp))
            Text(
                "同意后你将成为该企业成员，可在「我的 - 我的企业」中切换默认企业。",
                color = Color(0xFF8A93A3),
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun InviteField(label: String, value: String) {
    // The label keeps its full width. The weighted spacer pushes the value to the right edge, and
    // a long value is cut to one line with an ellipsis.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Color(0xFF8A93A3), fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(
            value,
            color = Color(0xFF1D232F),
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Maps status codes 0 to 3 to pending, accepted, declined and expired labels. Any other code gives
 * an empty string, which is only used when the server sends no status_text.
 */
private fun statusFallback(status: Int): String = when (status) {
    0 -> "待确认"
    1 -> "已同意"
    2 -> "已拒绝"
    3 -> "已失效"
    else -> ""
}

/**
 * Only statuses 0 (amber) and 1 (green) get their own colour. Declined, expired and unknown codes
 * all share the grey used for secondary text. The badge background is this colour at 10% alpha.
 */
private fun statusColor(status: Int): Color = when (status) {
    0 -> Color(0xFFF59E0B)
    1 -> InviteDetailGreen
    else -> Color(0xFF8A93A3)
}
