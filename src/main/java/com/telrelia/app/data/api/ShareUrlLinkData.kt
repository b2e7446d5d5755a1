/*
 * Serializable payload with one url_link string, which decodes to empty when the key is absent.
 */
package com.telrelia.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ShareUrlLinkData(val url_link: String = "")
