/*
 * Draws one account row by index. It looks up the item and works out its current, loading and
 * enabled flags from the captured state. A tap reports the item's user_id through onSelect.
 */
package com.telrelia.app.ui.login

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telrelia.app.data.api.PhoneAccountItem

class PhoneAccountSelectItemContent(
    private val items: List<PhoneAccountItem>,
    private val currentLoggedInUserId: Int,
    private val loading: Boolean,
    private val loadingUserId: Int?,
    private val onSelect: (Int) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int)
    {
        val item = items[index]
        PhoneAccountCard(
            item = item,
            isCurrentLoggedIn = currentLoggedInUserId > 0 && item.user_id == currentLoggedInUserId,
            isLoading = loading && loadingUserId == item.user_id,
            enabled = !loading,
            onClick = { onSelect(item.user_id) }
        )
        Spacer(modifier = Modifier.height(10.dp))
    }
}
