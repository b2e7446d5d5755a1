/*
 * Pairs styled message text with a flag for whether it contains links.
 */
package com.telrelia.app.ui.message

import androidx.compose.ui.text.AnnotatedString

data class ParsedMessageContent(val text: AnnotatedString, val hasLinks: Boolean)
