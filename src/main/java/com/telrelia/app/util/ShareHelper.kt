/*
 * Shares text and poster images through Android send intents, copies text to the clipboard, and
 * saves posters into a "知回收" folder under the public Pictures directory. Text sharing either opens
 * the system chooser or tries a list of intents aimed at one app, in order, until one starts.
 * Poster sharing encodes the bitmap as PNG into the app cache on the IO dispatcher, exposes it
 * through a FileProvider uri, and switches to Main to launch the intent. Saving encodes on
 * Default, then writes through MediaStore on Android Q and later or as a plain file on older
 * versions. Every outcome is reported with both AppToast and a platform Toast.
 */
package com.telrelia.app.util

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import com.telrelia.app.config.EnvStorage
import com.telrelia.app.ui.components.AppToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ShareHelper {

    /**
     * 系统分享
     */
    fun shareText(context: Context, text: String, subject: String = "知回收") {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // The chooser wraps the intent so the user picks the target app; the subject extra is
        // offered alongside the text.
        context.startActivity(Intent.createChooser(intent, "分享"))
    }

    /**
     * 指定应用分享（微信/QQ/微博等）
     */
    fun shareTextToApp(
        context: Context,
        packageName: String,
        text: String,
        appLabel: String
    ) {
        // The first candidate that starts ends the method. Only ActivityNotFoundException moves on
        // to the next candidate; any other exception propagates to the caller. The toast below
        // runs only when every candidate failed.
        val candidates = shareTextIntents(packageName, text)
        for (intent in candidates) {
            try {
                context.startActivity(intent)
                return
            } catch (_: ActivityNotFoundException) {
            }
        }
        val toast = "未安装$appLabel"
        AppToast.show(toast)
        // The application context is used so the platform Toast works whatever kind of context the
        // caller passed.
        Toast.makeText(context.applicationContext, toast, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each call builds a new intent, so the setClassName or package change for one candidate does
     * not affect the others.
     */
    private fun baseIntent(text: String) = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }

    /** 按顺序尝试的候选 Intent，前面的启动失败时再试下一个 */
    private fun shareTextIntents(packageName: String, text: String): List<Intent> = when (packageName) {
        "com.tencent.mm.moments" -> listOf(
            baseIntent(text).apply {
                // "com.tencent.mm.moments" is a key rather than a real package. It sends the text
                // to the timeline screen inside com.tencent.mm.
                setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
            }
        )
        "com.tencent.mobileqq" -> listOf(
            baseIntent(text).apply {
                // QQ tries two explicit activities first. The third candidate only sets the
                // package and lets the system resolve any matching SEND activity in QQ.
                setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumplinksActivity")
            },
            baseIntent(text).apply {
                setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            },
            baseIntent(text).apply { `package` = "com.tencent.mobileqq" }
        )
        "com.sina.weibo" -> listOf(
            baseIntent(text).apply {
                // If this explicit composer activity is missing, the next candidate falls back to
                // any SEND activity in the Weibo package.
                setClassName("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity")
            },
            baseIntent(text).apply { `package` = "com.sina.weibo" }
        )
        else -> listOf(
            baseIntent(text).apply { `package` = packageName }
        )
    }

    /**
     * 复制到剪贴板
     */
    fun copyToClipboard(context: Context, text: String, label: String = "分享内容") {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        AppToast.show("链接已复制")
        Toast.makeText(context.applicationContext, "链接已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * 系统分享海报图片
     */
    suspend fun sharePoster(context: Context, bitmap: Bitmap) {
        // The whole body runs on IO so the PNG compression and file write stay off the main
        // thread.
        withContext(Dispatchers.IO) {
            // runCatching turns any failure into the failure toast, including a context with no
            // activity, a failed compress, or a FileProvider error.
            runCatching {
                val activity = requireShareActivity(context)
                val uri = writePosterToCache(activity, bitmap)
                // The chooser is started from the main thread.
                withContext(Dispatchers.Main) {
                    ShareCompat.IntentBuilder(activity)
                        .setType("image/*")
                        .setStream(uri)
                        .setChooserTitle("分享海报")
                        .startChooser()
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    AppToast.show("分享海报失败")
                }
            }
        }
    }

    /**
     * 分享海报到指定应用
     */
    suspend fun sharePosterToApp(
        context: Context,
        packageName: String,
        bitmap: Bitmap,
        appLabel: String
    ) {
        withContext(Dispatchers.IO) {
            runCatching {
                val activity = requireShareActivity(context)
                val uri = writePosterToCache(activity, bitmap)
                withContext(Dispatchers.Main) {
                    val intent = buildShareImageIntent(activity, uri, packageName)
                    try {
                        // Only a missing target app shows "not installed". Any other launch error
                        // escapes this try and reaches onFailure.
                        activity.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        AppToast.show("未安装$appLabel")
                    }
                }
            }.onFailure {
                withContext(Dispatchers.Main) {
                    AppToast.show("分享海报失败")
                }
            }
        }
    }

    /**
     * A context from which findComponentActivity yields no activity throws IllegalStateException
     * here, which the callers' runCatching report as a share failure.
     */
    private fun requireShareActivity(context: Context): ComponentActivity {
        return context.findComponentActivity()
            ?: error("无法启动分享")
    }

    /** 构造图片分享 Intent，并给目标应用授予读取 uri 的权限 */
    private fun buildShareImageIntent(
        activity: ComponentActivity,
        uri: Uri,
        packageName: String?
    ): Intent {
        // grantUriPermission needs a real package name, so the moments key is mapped back to
        // com.tencent.mm. For example, "com.tencent.mm.moments" grants read access to
        // "com.tencent.mm".
        val targetPackage = when (packageName) {
            "com.tencent.mm.moments" -> "com.tencent.mm"
            else -> packageName
        }
        // With a null package no explicit grant is made; the grant flag on the intent covers
        // whichever app the user picks.
        if (targetPackage != null) {
            activity.grantUriPermission(targetPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Attaching the uri as clipData makes FLAG_GRANT_READ_URI_PERMISSION apply to it when
            // the intent is delivered.
            clipData = ClipData.newRawUri("poster", uri)
            // The branches are checked in order: the WeChat image screen, then the WeChat timeline
            // screen, then any other non-null package. A null package leaves the intent implicit.
            when {
                packageName == "com.tencent.mm" ->
                    setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
                packageName == "com.tencent.mm.moments" ->
                    setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI")
                packageName != null -> `package` = packageName
            }
        }
    }

    /**
     * 将海报图片保存到系统相册
     */
    suspend fun savePosterToAlbum(context: Context, bitmap: Bitmap) {
        // A recycled bitmap cannot be compressed, so the method reports a failure before any work
        // is done.
        if (bitmap.isRecycled) {
            notifySaveResult(context, success = false, message = "图片已失效，请重新生成海报")
            return
        }
        // Encoding runs on Default because it is CPU work. Any exception becomes null and takes
        // the elvis branch, which returns early.
        val bytes = withContext(Dispatchers.Default) {
            runCatching { bitmap.toPngBytes() }.getOrNull()
        } ?: run {
            notifySaveResult(context, success = false, message = "图片处理失败")
            return
        }
        savePosterBytesToAlbum(context, bytes)
    }

    suspend fun savePosterBytesToAlbum(context: Context, bytes: ByteArray) {
        val result = withContext(Dispatchers.IO) {
            runCatching { writePosterBytesToAlbum(context, bytes) }
        }
        // Every failure, whatever its cause, is reported with the album-permission message.
        val message = if (result.isSuccess) "已保存到相册" else "保存失败，请检查相册权限"
        notifySaveResult(context, result.isSuccess, message)
    }

    private fun notifySaveResult(context: Context, success: Boolean, message: String) {
        AppToast.show(message)
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    private fun writePosterToCache(context: Context, bitmap: Bitmap): Uri {
        val activity = requireShareActivity(context)
        val file = File(
            EnvStorage.cacheRoot(activity),
            "share_poster_${System.currentTimeMillis()}.png"
        )
        // PNG is lossless, so the quality value of 100 has no effect. check throws if compress
        // returns false.
        FileOutputStream(file).use { out ->
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) { "海报保存失败" }
        }
        // getUriForFile throws IllegalArgumentException unless this authority is declared and the
        // cache root is one of its configured paths.
        return FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            file
        )
    }

    /** 将 Bitmap 编码为 PNG 字节 */
    private fun Bitmap.toPngBytes(): ByteArray = ByteArrayOutputStream().use { out ->
        check(compress(Bitmap.CompressFormat.PNG, 100, out)) { "海报压缩失败" }
        out.toByteArray()
    }

    private fun writePosterBytesToAlbum(context: Context, bytes: ByteArray) {
        // RELATIVE_PATH and IS_PENDING are only available from Android Q (API 29) onward, which is
        // why this version split exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            writePosterBytesViaMediaStore(context, bytes)
        } else {
            writePosterBytesLegacy(context, bytes)
        }
    }

    private fun writePosterBytesViaMediaStore(context: Context, bytes: ByteArray) {
        // The millisecond timestamp gives each save a new name, so earlier posters are not
        // overwritten.
        val fileName = "zhs_poster_${System.currentTimeMillis()}.png"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/知回收"
            )
            // IS_PENDING = 1 hides the entry from other apps until the bytes are fully written.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        // A null uri from insert becomes an exception, which savePosterBytesToAlbum reports as a
        // failure.
        val uri = resolver.insert(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
            values
        ) ?: error("insert failed")
        try {
            resolver.openOutputStream(uri)?.use { out ->
                out.write(bytes)
                out.flush()
            } ?: error("open stream failed")
            // The values are cleared so the update changes only IS_PENDING and does not rewrite
            // the name or path.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (e: Throwable) {
            // The half-written entry is removed so it does not stay pending. A failed delete is
            // ignored, and the original error is rethrown so the caller still sees the failure.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }
    }

    private fun writePosterBytesLegacy(context: Context, bytes: ByteArray) {
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val dir = File(pictures, "知回收")
        // The result of mkdirs is not checked. If the folder is still missing, FileOutputStream
        // throws, and that exception reaches the caller's runCatching.
        dir.mkdirs()
        val file = File(dir, "zhs_poster_${System.currentTimeMillis()}.png")
        FileOutputStream(file).use { out ->
            out.write(bytes)
            out.flush()
        }
        val values = ContentValues().apply {
            // Before Q, the file is written directly into the public folder. Then DATA registers
            // its absolute path with MediaStore so galleries can list it.
            put(MediaStore.Images.Media.DATA, file.absolutePath)
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: error("insert failed")
    }
}
