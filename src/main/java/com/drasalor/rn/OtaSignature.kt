package com.drasalor.rn

import android.util.Base64
import java.io.File
import java.io.RandomAccessFile
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Verifies signed OTA bundles against the public key built into the app.
 * A trailer at the end of the bundle carries the signature and the app
 * version the bundle was built for. Any failed check throws, and its message
 * is the refusal reason to surface.
 */
object OtaSignature {

    // The signer's public key, X.509-encoded and Base64-wrapped.
    const val PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEzgncrSDt3IQMtCyxNBlOUywF1LVKaxeA1mU6h/mSZqIKDlZYhix7HpC0sHFWN9wnCwpC3BxTlIPIUtgjPrxOXw=="

    data class Trailer(
        val signedLength: Long,
        val builtFor: String,
        val signature: ByteArray,
    )

    fun verify(
        file: File,
        platform: String,
        abi: Int,
        jsRev: Long,
        activeRev: Long,
        binaryVersion: String,
    ) {
        if (jsRev <= activeRev) {
            throw SecurityException("$jsRev is not newer than the running $activeRev")
        }
        val trailer = readTrailer(file) ?: throw SecurityException("bundle is not signed")
        if (trailer.builtFor.isEmpty()) {
            throw SecurityException("bundle names no binary it was built for")
        }
        // Refuse a bundle built for an older app version than the installed one.
        if (versionNewer(binaryVersion, trailer.builtFor)) {
            throw SecurityException(
                "bundle was built for app ${trailer.builtFor}; this is $binaryVersion",
            )
        }
        val digest = sha256Prefix(file, trailer.signedLength)
        val message = "$platform\n$abi\n$jsRev\n${trailer.builtFor}\n$digest"
            .toByteArray(Charsets.UTF_8)
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT)))
        val ok = Signature.getInstance("SHA256withECDSA").run {
            initVerify(key)
            update(message)
            // A malformed signature counts as a failed check.
            runCatching { verify(trailer.signature) }.getOrDefault(false)
        }
        if (!ok) throw SecurityException("bundle signature does not verify")
    }

    private const val MARKER = "//# drasalor-ota-v1"
    private const val TAIL = 1024

    /** Only the last [TAIL] bytes of the file are searched for the trailer. */
    internal fun readTrailer(file: File): Trailer? {
        val length = file.length()
        val tailBytes = minOf(length, TAIL.toLong()).toInt()
        val buffer = ByteArray(tailBytes)
        val offset = length - tailBytes
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            raf.readFully(buffer)
        }
        val tail = String(buffer, Charsets.ISO_8859_1)
        val markerIndex = tail.lastIndexOf(MARKER)
        if (markerIndex < 0) return null
        val headerLine = tail.substring(markerIndex + MARKER.length).trimEnd('\n', '\r', ' ')
        if (headerLine.contains('\n')) return null // trailer must be the last line
        val fields = headerLine.split(' ').mapNotNull {
            val eq = it.indexOf('=')
            if (eq <= 0) null else it.substring(0, eq) to it.substring(eq + 1)
        }.toMap()
        val sig = runCatching { Base64.decode(fields["sig"] ?: return null, Base64.DEFAULT) }
            .getOrNull() ?: return null
        return Trailer(
            signedLength = offset + markerIndex,
            builtFor = fields["built_for"].orEmpty(),
            signature = sig,
        )
    }

    private fun sha256Prefix(file: File, length: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            var remaining = length
            while (remaining > 0) {
                val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                if (read < 0) throw SecurityException("bundle ended early")
                digest.update(buf, 0, read)
                remaining -= read
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** Numeric-prefix version comparison; unparseable parts count as 0. */
    internal fun versionNewer(candidate: String, floor: String): Boolean {
        fun parts(v: String, vararg delimiters: Char) = v.split(*delimiters).map {
            it.takeWhile(Char::isDigit).toIntOrNull() ?: 0
        }
        val c = parts(candidate, '.')
        val f = parts(floor, '.')
        for (i in 0 until maxOf(c.size, f.size)) {
            val a = c.getOrElse(i) { 0 }
            val b = f.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }
}
