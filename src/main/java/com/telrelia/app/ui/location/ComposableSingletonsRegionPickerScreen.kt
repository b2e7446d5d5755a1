/*
 * Holds fixed pieces of the region picker's list as composable lambdas: a back arrow, two section
 * headers, a gray gap between sections, a loading spinner and an empty-result message. All except
 * the back icon have a LazyItemScope receiver, so they can be passed straight as item content to a
 * lazy list. None of them captures any state, so each can be created once and reused on every
 * recomposition. Their colors come from package-level values, which keeps them in line with the
 * rest of the picker.
 */
package com.telrelia.app.ui.location

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Back arrow icon
internal val `lambda$183659098`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = TextPrimary)
}

// "Your location" section header
internal val `lambda$-455605974`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "您的位置",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = TextSecondary,
        fontSize = 13.sp
    )
}

// Gap between sections
internal val `lambda$1122900210`: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.fillMaxWidth().height(8.dp).background(SectionGap))
}

// "Other cities" section header
internal val `lambda$73528209`: @Composable LazyItemScope.() -> Unit = {
    Text(
        "其他城市",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        color = TextSecondary,
        fontSize = 13.sp
    )
}

// Loading indicator
internal val `lambda$-224260013`: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        // The spinner sits in a full-width box with 40 dp vertical padding, the same box as the
        // empty-result message, so both states are centered in the same way.
        CircularProgressIndicator(color = PrimaryGreen)
    }
}

// Empty search result
internal val `lambda$1988097354`: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
        contentAlignment = Alignment.Center
    ) {
        // The message uses 14 sp, one size above the 13 sp section headers, so it reads as body
        // text rather than as a header.
        Text("暂无匹配城市", color = TextSecondary, fontSize = 14.sp)
    }
}
