/*
 * A kotlinx.serialization payload that wraps the URL strings under the key urls.
 */
package com.telrelia.app.media

import kotlinx.serialization.Serializable

@Serializable
private data class DeleteMediaBody(val urls: List<String>)
