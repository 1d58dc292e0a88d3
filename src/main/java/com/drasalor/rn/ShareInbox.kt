/*
 * Intents are read on the caller's thread, while sweeping, copying and every read or write of the
 * queue run on one background thread, so a take call is served after all captures submitted before
 * it. Each capture gets its own cache directory, and a share is queued even when all its files
 * failed, so the JS side can report the skipped count.
 */
package com.drasalor.rn

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.content.IntentCompat
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

// Copies the streams of SEND / SEND_MULTIPLE intents into the app's cache and
// queues each share, in arrival order, for the JS side to take.
object ShareInbox {
    /**
     * Being single-threaded is what keeps the unsynchronized deque consistent and in submission
     * order.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val waiting = ArrayDeque<Share>()

    // A hand-off older than this is swept on the next capture.
    private const val KEEP_MS = 7 * 24 * 60 * 60 * 1000L

    class SharedFile(val uri: String, val name: String, val type: String, val size: Long)
    class Share(val text: String, val files: List<SharedFile>, val skipped: Int)

    fun capture(context: Context, intent: Intent?) {
        val action = intent?.action
        if (intent == null || action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return
        val app = context.applicationContext
        val text = ShareNames.text(
            intent.getStringExtra(Intent.EXTRA_SUBJECT),
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
        )
        val streams = if (action == Intent.ACTION_SEND)
            listOfNotNull(
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            )
        else IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            ?: emptyList()
        val mime = intent.type
        io.execute {
            val root = File(app.cacheDir, "share-inbox")
            root.mkdirs()
            // Deletes any top-level entry last modified more than 7 days (604,800,000 ms) ago,
            // before this capture adds its own directory.
            root.listFiles()?.filter {
                System.currentTimeMillis() - it.lastModified() > KEEP_MS
            }?.forEach { it.deleteRecursively() }
            val dir = File(root, UUID.randomUUID().toString())
            val files = streams.mapIndexedNotNull { i, stream ->
                try {
                    // Each stream gets a subdirectory named by its index, so two files with the
                    // same display name do not overwrite each other; a throwing copy counts like a
                    // refused one.
                    copy(app, stream, File(dir, "$i"), i, mime)
                } catch (e: Exception) {
                    null
                }
            }
            // For example, three streams with one over the size cap give two files and skipped =
            // 1.
            val skipped = streams.size - files.size
            if (text.isNotEmpty() || files.isNotEmpty() || skipped > 0) {
                waiting.addLast(Share(text, files, skipped))
            }
        }
    }

    fun take(done: (Share?) -> Unit) {
        // The callback runs on the background thread and gets null when the queue is empty.
        io.execute { done(waiting.removeFirstOrNull()) }
    }

    // Copies one shared stream into dir, capped in size; null when the source
    // is refused, cannot be opened or is too large.
    private fun copy(app: Context, uri: Uri, dir: File, index: Int, fallbackMime: String?): SharedFile? {
        val resolver = app.contentResolver
        val ours = "${app.packageName}.media"
        if (!ShareNames.accepts(uri.scheme, uri.authority, ours)) return null
        val name = ShareNames.fileName(displayName(resolver, uri), index)
        val mime = resolver.getType(uri)
            ?: fallbackMime?.takeIf { !it.contains('*') }
            ?: "application/octet-stream"
        dir.mkdirs()
        val dest = File(dir, name)
        var size = 0L
        val ok = resolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer).takeIf { it >= 0 } ?: break
                    size += read
                    // The running size is checked before each write and the partly written file is
                    // deleted; return@use false leaves the output block and becomes the value of
                    // ok.
                    if (size > ShareNames.MAX_FILE_BYTES) {
                        dest.delete()
                        return@use false
                    }
                    output.write(buffer, 0, read)
                }
                true
            }
        } ?: false
        return if (ok) SharedFile(Uri.fromFile(dest).toString(), name, mime, size) else null
    }

    private fun displayName(resolver: ContentResolver, uri: Uri): String? = resolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
}
