/*
 * Holds four optional home ad slots; any slot may be null.
 */
package com.telrelia.app.data.api

data class IndexHomeAds(
    val left: IndexAd? = null,
    val topRight: IndexAd? = null,
    val bottomRight: IndexAd? = null,
    val topCorner: IndexAd? = null,
)
