/*
 * Gives a local file a file: URI for use as an upload preview.
 */
package com.telrelia.app.media

import android.net.Uri
import java.io.File

fun File.toUploadPreviewUri(): Uri = Uri.fromFile(this)
