/*
 * Renders the company page's bottom action bar inside StandardBottomDockBar: a row of equal-width
 * icon-and-label items, each of which forwards a tap to a caller-supplied callback. The favorite
 * item's icon reflects the current favorite state, and the invite item appears only when an invite
 * callback is passed.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telrelia.app.R

@Composable
fun CompanyBottomDock(
    isFavorite: Boolean,
    onFavorite: () -> Unit,
    onShare: () -> Unit,
    onCustomerService: () -> Unit,
    favoriteDisabled: Boolean = false,
    modifier: Modifier = Modifier,
    onInvite: (() -> Unit)? = null,
) {
    // Every item gets weight(1f), so the space is shared evenly: three items take a third each, or
    // a quarter each when the invite item is shown.
    StandardBottomDockBar(modifier = modifier) {
        CompanyDockItem(
            iconRes = R.drawable.ic_mine_service,
            label = "客服",
            onClick = onCustomerService,
            modifier = Modifier.weight(1f),
        )
        CompanyDockItem(
            iconRes = R.drawable.share,
            label = "分享",
            onClick = onShare,
            modifier = Modifier.weight(1f),
        )
        // The icon still follows isFavorite when favoriteDisabled is true; only the tap is turned
        // off.
        CompanyDockItem(
            iconRes = if (isFavorite) R.drawable.favorite_active else R.drawable.favorite,
            label = "收藏",
            onClick = onFavorite,
            modifier = Modifier.weight(1f),
            enabled = !favoriteDisabled,
        )
        // A null onInvite removes the item entirely rather than showing it disabled.
        if (onInvite != null) {
            CompanyDockItem(
                iconRes = R.drawable.ic_mine_company,
                label = "邀请",
                onClick = onInvite,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun CompanyDockItem(
    iconRes: Int,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // clickable comes before padding, so the 2.dp vertical padding is part of the tap area.
    Column(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label doubles as the content description, so screen readers announce the same text
        // that is shown.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            modifier = Modifier.size(22.5.dp),
            contentScale = ContentScale.Fit,
        )
        // lineHeight equals fontSize, so the label takes no extra vertical space beyond the
        // glyphs.
        Text(
            modifier = Modifier.padding(top = 1.dp),
            text = label,
            color = Color(0xFF1F2733),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp,
        )
    }
}
