/*
 * Comparator that orders saved accounts by lastUsedAt, most recent first.
 */
package com.telrelia.app.data.repository

import com.telrelia.app.data.local.SavedAccount

class AuthRepositoryLogoutSortedByDescending1<T> : Comparator<SavedAccount> {
    /**
     * Passing b before a reverses the order of compareValues.
     */
    override fun compare(a: SavedAccount, b: SavedAccount): Int = compareValues(b.lastUsedAt, a.lastUsedAt)
}
