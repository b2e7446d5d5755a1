/*
 * Sorts saved accounts so the most recently used comes first.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.local.SavedAccount

class AuthRepositoryLogoutSortedByDescending2<T> : Comparator<SavedAccount> {
    /**
     * The swapped arguments give descending lastUsedAt order.
     */
    override fun compare(a: SavedAccount, b: SavedAccount): Int = compareValues(b.lastUsedAt, a.lastUsedAt)
}
