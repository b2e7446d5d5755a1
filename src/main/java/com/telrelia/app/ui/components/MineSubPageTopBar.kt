/*
 * Wraps AppBackIcon, called with its default arguments, as this subpage's back icon.
 */
/*
 * Draws the white, center-aligned top bar for sub-pages. The title text sits at 18sp with an
 * optional trailing slot, a back arrow reports taps through onBack, and an optional actions slot
 * sits on the right. The caller owns navigation.
 */
package com.telrelia.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MineSubPageBackIcon() {
    AppBackIcon()
}

/**
 * Both optional slots default to null, so a plain title-and-back bar needs no extra arguments. The
 * modifier applies to the whole app bar, not just the title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MineSubPageTopBar(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
    titleSuffix: (@Composable () -> Unit)? = null,
) {
    CenterAlignedTopAppBar(
        modifier = modifier,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // Copies titleLarge and overrides only the size, so theme changes to weight or
                // family still reach the title.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 18.sp),
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // With no suffix the title is centered alone. Otherwise the suffix sits 4dp after
                // it, and the two are centered together.
                if (titleSuffix != null) {
                    Row(
                        modifier = Modifier.padding(start = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { titleSuffix() }
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "返回")
            }
        },
        actions = {
            actions?.invoke()
        },
        colors =
            TopAppBarDefaults.centerAlignedTopAppBarColors(
                containerColor = Color.White,
            ),
    )
}
