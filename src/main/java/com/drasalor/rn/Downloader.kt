/*
 * Streams an HTTP response into a file, appending after bytes already on disk when the server
 * answers 206 and rewriting from zero when it answers 200. fetch opens the connection, works out
 * the total size, then copies 64 KiB chunks, checking the cancel callback before each read and
 * limiting how often progress is reported. After the copy it checks the file length and hashes the
 * finished file with sha256Of. contentRangeTotal reads the size after the slash in a Content-Range
 * header.
 */
package com.drasalor.rn

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlin.math.max

/**
 * Downloads one asset to [out], resuming a partial file with an HTTP Range request, and validates its
 * size when the server reports a total and its sha256 when [fetch] is given one.
 */
object Downloader {

    data class Outcome(val file: File, val bytes: Long, val sha256: String)

    class Cancelled : Exception("cancelled")

    @Throws(IOException::class, Cancelled::class, NoSuchAlgorithmException::class)
    fun fetch(
        url: String,
        headers: Map<String, String>,
        out: File,
        expectSha256: String?,
        onProgress: (bytes: Long, total: Long) -> Unit,
        isCancelled: () -> Boolean,
    ): Outcome {
        out.parentFile?.mkdirs()
        /**
         * The current file length is the resume offset; if out is not a regular file, the download
         * starts at 0.
         */
        var existing = if (out.isFile) out.length() else 0L
        var total = -1L
        var conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            if (existing > 0) setRequestProperty("Range", "bytes=$existing-")
            connectTimeout = 30_000
            readTimeout = 60_000
        }
        try {
            val code = conn.responseCode
            val partial = code == 206
            when {
                // A 200 means the whole body is coming, so the offset resets to 0;
                // contentLengthLong is -1 when the length is unknown.
                code == 200 -> { existing = 0; total = conn.contentLengthLong }
                code == 206 -> {
                    // For "bytes 100-499/500" the total is 500. If the header is missing or ends
                    // in "*", Content-Length plus the offset is used instead (400 + 100 = 500), or
                    // -1 when neither is known.
                    total = contentRangeTotal(conn.getHeaderField("Content-Range"))
                        ?: conn.contentLengthLong.let { if (it > 0) it + existing else -1L }
                }
                else -> throw IllegalStateException("HTTP $code")
            }
            // Progress counts from the resume offset, so written and total are on the same scale.
            var written = if (partial) existing else 0L
            onProgress(written, total)
            RandomAccessFile(out, "rw").use { raf ->
                if (partial) raf.seek(existing) else raf.setLength(0)
                conn.inputStream.use { input ->
                    val buf = ByteArray(64 * 1024)
                    // Progress is reported about every 1% but never more often than once per
                    // buffer. A 1,000,000-byte total gives a step of 65536, because 10000 is
                    // smaller; an unknown total reports every 512 KiB.
                    val step = if (total > 0) max(total / 100, buf.size.toLong()) else 512 * 1024L
                    var reported = written
                    while (true) {
                        // On cancel, the bytes written so far stay on disk, so a later fetch
                        // resumes from them.
                        if (isCancelled()) throw Cancelled()
                        val n = input.read(buf)
                        if (n < 0) break
                        raf.write(buf, 0, n)
                        written += n
                        if (written - reported >= step) { reported = written; onProgress(written, total) }
                    }
                }
            }
            // This final call reports the bytes left below the last step threshold.
            onProgress(written, total)
            if (total > 0 && out.length() != total) {
                throw IllegalStateException("truncated: ${out.length()} of $total bytes")
            }
            val sha = sha256Of(out)
            if (expectSha256 != null && !sha.equals(expectSha256, ignoreCase = true)) {
                // The file is deleted so that a later fetch does not resume on top of bad bytes.
                out.delete()
                throw IllegalStateException("sha256 mismatch")
            }
            return Outcome(out, out.length(), sha)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns null for a null header, a header with no '/', or a non-numeric total such as "*".
     */
    internal fun contentRangeTotal(header: String?): Long? =
        header?.substringAfterLast('/', "")?.trim()?.toLongOrNull()

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256Of(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters, which fetch compares
        // case-insensitively.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
