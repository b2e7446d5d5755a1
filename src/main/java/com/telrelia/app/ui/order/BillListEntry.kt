/*
 * Models bill list rows as either month headers or bill items, each carrying a string key for the
 * list.
 */
package com.telrelia.app.ui.order

import com.telrelia.app.data.api.UserBillItem

internal sealed class BillListEntry {
    abstract val key: String

    data class Month(
        val yearMonth: String,
        val title: String,
        val summary: String,
    ) : BillListEntry() {
        /**
         * The m_ and f_ prefixes keep header keys apart from item keys.
         */
        override val key: String = "m_$yearMonth"
    }

    data class Item(
        val item: UserBillItem,
    ) : BillListEntry() {
        override val key: String = "f_${item.fund_id}"
    }
}
