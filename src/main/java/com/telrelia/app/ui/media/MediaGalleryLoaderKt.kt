/*
 * Formats a millisecond duration as zero-padded minutes and seconds; input of zero or less gives
 * 00:00.
 */
@file:JvmName("MediaGalleryLoaderKt")

package com.telrelia.app.ui.media

/** [durationMs] → `mm:ss`。 */
fun formatMediaDuration(durationMs: Long): String {
    if (durationMs <= 0L) return "00:00"
    // Partial seconds are cut off and minutes never roll into hours, so 3,723,900 ms gives 62:03.
    val totalSec = (durationMs / 1000L).toInt()
    val m = totalSec / 60
    val s = totalSec % 60
    return "%02d:%02d".format(m, s)
}
