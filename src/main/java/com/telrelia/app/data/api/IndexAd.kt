/*
 * Models a serializable index ad whose optional children list nests further ads of the same shape,
 * forming a tree.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class IndexAd(
    val ad_key: String = "",
    val title: String? = null,
    val image_url: String? = null,
    val link_url: String? = null,
    val content: String? = null,
    val children: List<IndexAd>? = null
)
