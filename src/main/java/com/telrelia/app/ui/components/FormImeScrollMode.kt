/*
 * Scroll target policy that FormImeScrollHost stores for the focused field.
 */
package com.telrelia.app.ui.components

enum class FormImeScrollMode {
    AboveSubmit,

    AlignTop,
}
