/*
 * Enumerates the two category kinds, Purchase and Supply.
 */
package com.telrelia.app.ui.company

enum class CategoryKind {
    Purchase,
    Supply,
}
