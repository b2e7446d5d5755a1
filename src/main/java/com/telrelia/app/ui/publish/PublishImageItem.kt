/*
 * Holds one image picked for a post, previewed from its local Uri when present and otherwise from
 * its remote URL.
 */
package com.telrelia.app.ui.publish

import android.net.Uri
import java.util.UUID

/**
 * 图片条目：本地文件先靠 localUri 展示，上传完成后补 remoteUrl。
 */
data class PublishImageItem(
    val id: String = UUID.randomUUID().toString(),
    val remoteUrl: String = "",
    val localUri: Uri? = null,
) {
    /**
     * The local Uri wins even after upload; null when both sources are empty or blank.
     */
    fun displaySource(): Any? = when {
        localUri != null -> localUri
        remoteUrl.isNotBlank() -> remoteUrl
        else -> null
    }

    val isUploading: Boolean
        get() = remoteUrl.isBlank() && localUri != null
}
