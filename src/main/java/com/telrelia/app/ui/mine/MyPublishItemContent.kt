/*
 * Renders one row of the published-items lazy list. It reads the item at the given index, chooses
 * its top spacing and builds its open, delete and edit callbacks before calling MyPublishRow. The
 * callbacks are remembered per item, so recomposition reuses the same instances until the item or
 * handler changes.
 */
package com.telrelia.app.ui.mine

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.telrelia.app.data.api.MyPublishItem

internal class MyPublishItemContent(
    private val items: List<MyPublishItem>,
    private val onOpenDetail: (Int) -> Unit,
    private val onEdit: (Int, Int) -> Unit,
    private val deleteId: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The first row gets 0.dp of top padding, and index 1 onward gets 6.dp.
        val topPadding = if (index == 0) 0.dp else 6.dp
        val onOpenDetail = remember(onOpenDetail, item) { OpenDetailAction(onOpenDetail, item) }
        val setDeleteId = remember(item) { DeleteAction(item, deleteId) }
        val onEdit = remember(onEdit, item) { EditAction(onEdit, item) }

        MyPublishRow(
            item,
            topPadding,
            onOpenDetail,
            setDeleteId,
            onEdit,
        )
    }
}
