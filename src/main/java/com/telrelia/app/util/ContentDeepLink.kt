/*
 * Pairs a link kind with its id text, as returned by ContentDeepLinks.firstLink.
 */
package com.telrelia.app.util

data class ContentDeepLink(
    val type: String,
    val id: String,
)
