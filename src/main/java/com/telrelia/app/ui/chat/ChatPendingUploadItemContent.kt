/*
 * Renders one upload that has not been sent yet as a right-aligned row in a lazy chat list. The
 * row holds a media bubble for the upload's local file, then a gap, then the current user's
 * avatar. The list calls it with an item index.
 */
package com.telrelia.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatPendingUploadItemContent(
    private val items: List<ChatPendingUpload>,
    private val uiDelegate: State<ChatUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
// An index outside items throws.
val upload = items[index]
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The click lambda is wrapped in remember so the same no-op instance survives
                // recomposition.
                MediaBubble(
                    upload.localUri,
                    upload.isVideo,
                    true,
                    true,
                    remember { {} },
                )
                Spacer(Modifier.width(8.dp))
                ChatAvatar(uiDelegate.value.myAvatar)
            }
    }
}
