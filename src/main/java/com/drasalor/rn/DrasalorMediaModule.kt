/*
 * Copies an image to the system clipboard. On one worker thread it loads bytes from a data URI, a
 * file, a content or resource URI, or an http(s) URL, then decodes them and re-encodes them as PNG
 * into a cache folder. It exposes that file through a FileProvider URI and sets the clipboard on
 * the UI queue thread. The promise is settled by whichever step fails first, or by the clipboard
 * write.
 */
package com.drasalor.rn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.net.URI
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class DrasalorMediaModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    // single worker thread for image I/O
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    override fun getName() = NAME

    /**
     * shutdown lets queued copies finish but accepts no new ones.
     */
    override fun invalidate() {
        io.shutdown()
        super.invalidate()
    }

    @ReactMethod
    fun copyImage(source: String, promise: Promise) {
        io.execute {
            try {
                // best-effort sweep of staged files older than a day
                val cache = File(context.cacheDir, "clipboard-images").apply { mkdirs() }
                // Staged files must outlive the call because the clipboard holds only a URI to
                // them; 24*60*60_000 ms is one day.
                cache.listFiles()
                    ?.filter { System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60_000L }
                    ?.forEach { it.delete() }
                val bytes = when {
                    source.startsWith("data:image/") -> // inline base64
                        Base64.decode(source.substringAfter(","), Base64.DEFAULT)
                    source.startsWith("file://") ->
                        File(URI(source)).readBytes()
                    source.startsWith("content://") || source.startsWith("android.resource://") ->
                        context.contentResolver.openInputStream(Uri.parse(source))
                            .use { it?.readBytes() ?: error("Unable to open image") }
                    else -> { // http(s) URL, fetched on the worker thread
                        val url = URL(source)
                        // URL throws on unknown schemes, and require rejects known ones such as
                        // ftp; both fall into the catch below.
                        require(url.protocol == "https" || url.protocol == "http")
                        url.openConnection().apply {
                            connectTimeout = 15_000
                            readTimeout = 30_000
                        }.inputStream.use { it.readBytes() }
                    }
                }
                // Any decodable format is re-encoded as PNG; decodeByteArray returns null for data
                // it can't read.
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: error("Unable to decode image")
                val file = File(cache, "${UUID.randomUUID()}.png")
                try {
                    file.outputStream().use {
                        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                    }
                } finally {
                    bitmap.recycle() // free the pixel memory right away
                }
                // The authority must match a FileProvider declared in the app manifest that covers
                // this cache folder, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.media",
                    file
                )
                // the clipboard write runs on the UI thread
                context.runOnUiQueueThread {
                    // This runnable runs later on another thread, outside the outer try, so it
                    // catches its own failures.
                    try {
                        val clipboard = context
                            .getSystemService(Context.CLIPBOARD_SERVICE)
                                as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newUri(context.contentResolver, "Image", uri)
                        )
                        promise.resolve(null)
                    } catch (e: Exception) {
                        promise.reject("clipboard", e.message, e)
                    }
                }
            } catch (e: Exception) {
                promise.reject("clipboard", e.message, e)
            }
        }
    }

    companion object {
        const val NAME = "DrasalorMedia"
    }
}
