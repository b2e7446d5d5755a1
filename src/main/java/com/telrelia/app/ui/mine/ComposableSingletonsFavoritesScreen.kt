/*
 * Holds six fixed composable footer items for lazy lists: four variants of one loading row and two
 * variants of one end-of-list row. Each value is a LazyItemScope extension lambda, so a lazy list
 * can pass it as an item's content. None of them read parameters or state, so each always draws
 * the same thing.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsFavoritesScreen {
    /**
     * Loading row: the Box spans the full width and adds 16dp above and below. Its center
     * alignment puts the spinner in the middle of the row.
     */
    internal val lambda_1047996496: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), contentAlignment =
                Alignment.Center) {
            // The spinner is indeterminate because no progress value is given. Its color is
            // ThemeGreen, and it is 22dp across with a 2dp stroke.
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = ThemeGreen, strokeWidth = 2.dp)
        }
    }

    /**
     * End-of-list row: the full-width modifier plus TextAlign.Center keeps the 12sp "没有更多了" text
     * centered. It uses the same 16dp vertical padding as the loading rows, so switching between
     * them keeps the row height close.
     */
    internal val lambda_1367872217: @Composable LazyItemScope.() -> Unit = {
        Text(text = "没有更多了", modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), color = Color(4287137928), fontSize = 12.sp, textAlign =
                TextAlign.Center)
    }

    /**
     * Identical to lambda_1047996496.
     */
    internal val lambda_632000050: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), contentAlignment =
                Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = ThemeGreen, strokeWidth = 2.dp)
        }
    }

    /**
     * Identical to lambda_1047996496.
     */
    internal val lambda_976563409: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), contentAlignment =
                Alignment.Center) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = ThemeGreen, strokeWidth = 2.dp)
        }
    }

    /**
     * Identical to lambda_1367872217.
     */
    internal val lambda_1803554697: @Composable LazyItemScope.() -> Unit = {
        Text(text = "没有更多了", modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), color = Color(4287137928), fontSize = 12.sp, textAlign =
                TextAlign.Center)
    }

    /**
     * Identical to lambda_1367872217.
     */
    internal val lambda_2146849240: @Composable LazyItemScope.() -> Unit = {
        Text(text = "没有更多了", modifier = Modifier.fillMaxWidth().padding(horizontal =
                0.dp, vertical = 16.dp), color = Color(4287137928), fontSize = 12.sp, textAlign =
                TextAlign.Center)
    }
}
