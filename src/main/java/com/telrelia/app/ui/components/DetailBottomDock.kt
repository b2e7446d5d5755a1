/*
 * Renders the listing detail page's bottom action bar inside StandardBottomDockBar: a favorite
 * item, a phone item and a green primary button whose label the caller supplies ("我想要" or
 * "生成订单"). Each busy flag turns off its own control while that request runs, and a hidden
 * primary action leaves only the two items.
 */
package com.telrelia.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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

/**
 * The dock only shows state. favorited picks the icon and each loading flag disables one control,
 * while the callbacks must do the work and pass new values back. The dock never flips favorited
 * itself.
 */
@Composable
fun DetailBottomDock(
    favorited: Boolean,
    onFavoriteClick: () -> Unit,
    onContactClick: () -> Unit,
    onPrimaryClick: () -> Unit,
    phoneLoading: Boolean,
    favoriteLoading: Boolean,
    primaryLoading: Boolean,
    primaryText: String,
    primaryVisible: Boolean,
    modifier: Modifier = Modifier,
) {
    StandardBottomDockBar(modifier = modifier, contentPadding = PaddingValues(horizontal = 12.dp)) {
        // While favoriteLoading is true the item ignores taps, so a second toggle cannot be sent
        // before the first request finishes.
        Column(
            modifier = Modifier
                .width(56.dp)
                .clickable(enabled = !favoriteLoading, onClick = onFavoriteClick),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The active or plain drawable is picked from favorited on each recomposition, so the
            // icon changes as soon as the caller passes the new value.
            Image(
                painter = painterResource(if (favorited) R.drawable.favorite_active else R.drawable.favorite),
                contentDescription = "收藏",
                modifier = Modifier.size(22.5.dp),
                contentScale = ContentScale.Fit,
            )
            DetailDockLabel("收藏")
        }
        // This item uses the same 56dp column as the favorite item, and phoneLoading blocks
        // repeated taps while that request runs.
        Column(
            modifier = Modifier
                .width(56.dp)
                .clickable(enabled = !phoneLoading, onClick = onContactClick),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = Icons.Filled.Phone,
                contentDescription = "电话",
                modifier = Modifier.size(22.5.dp),
                tint = Color(0xFF1F2733),
            )
            DetailDockLabel("电话")
        }
        // The spacer takes the width left after the two 56dp items and pushes the button to the
        // far end. It stays when the button is hidden, leaving an empty gap.
        Spacer(Modifier.weight(1f))
        if (primaryVisible) {
            // primaryLoading disables the button, which then uses the default disabled colours
            // because only containerColor is set. The 999dp radius is clamped to half of the 40dp
            // height, so the button is a pill with 20dp round ends.
            Button(
                onClick = onPrimaryClick,
                enabled = !primaryLoading,
                modifier = Modifier.width(160.dp).height(40.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF11B658)),
            ) {
                Text(primaryText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            }
        }
    }
}

@Composable
private fun DetailDockLabel(label: String) {
    // A line height equal to the 13sp font size keeps the label tight under its icon, with only a
    // 1dp gap.
    Text(
        modifier = Modifier.padding(top = 1.dp),
        text = label,
        color = Color(0xFF1F2733),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 13.sp,
    )
}
