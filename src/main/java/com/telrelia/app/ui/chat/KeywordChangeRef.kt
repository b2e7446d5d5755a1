/*
 * Forwards each keyword string straight to the view model's onKeywordChange.
 */
package com.telrelia.app.ui.chat

internal fun interface KeywordChangeRef : (String) -> Unit {
    companion object {
        fun fromViewModel(vm: ChatPickInfoViewModel) = KeywordChangeRef(vm::onKeywordChange)
    }
}
