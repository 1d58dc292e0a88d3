// Stand-in for BlurView's eightbitlab.com.blurview (not served): a plain box blur on the CPU.
package eightbitlab.com.blurview

import android.graphics.Bitmap

/**
 * BlurView's interface takes a float radius and has no default bodies; here blur defaults to the
 * CPU box blur.
 */
interface BlurAlgorithm {
    val supportedBitmapConfig: Bitmap.Config get() = Bitmap.Config.ARGB_8888

    /** Blurs [bitmap] in place with a box of the given radius and returns it. */
    fun blur(bitmap: Bitmap, radius: Int): Bitmap = boxBlur(bitmap, radius)

    fun destroy() {}
}

// One horizontal and one vertical pass of a running-sum box blur over the ARGB pixels.
internal fun boxBlur(bitmap: Bitmap, radius: Int): Bitmap {
    val w = bitmap.width
    val h = bitmap.height
    if (radius < 1) return bitmap
    val px = IntArray(w * h)
    bitmap.getPixels(px, 0, w, 0, 0, w, h)
    pass(px, w, h, radius, 1, w)
    pass(px, h, w, radius, w, 1)
    bitmap.setPixels(px, 0, w, 0, 0, w, h)
    return bitmap
}

// Blurs `lines` runs of `len` pixels; `step` moves along a run, `next` to the following run.
private fun pass(px: IntArray, len: Int, lines: Int, r: Int, step: Int, next: Int) {
    val line = IntArray(len)
    for (l in 0 until lines) {
        val start = l * next
        for (i in 0 until len) line[i] = px[start + i * step]
        for (i in 0 until len) {
            var a = 0; var red = 0; var g = 0; var b = 0
            val lo = maxOf(0, i - r)
            val hi = minOf(len - 1, i + r)
            for (j in lo..hi) {
                val c = line[j]
                a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
            }
            val n = hi - lo + 1
            px[start + i * step] = (a / n shl 24) or (red / n shl 16) or (g / n shl 8) or (b / n)
        }
    }
}
