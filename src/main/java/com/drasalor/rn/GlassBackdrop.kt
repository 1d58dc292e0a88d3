package com.drasalor.rn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.ViewGroup
import android.view.ViewTreeObserver
import eightbitlab.com.blurview.BlurAlgorithm
import eightbitlab.com.blurview.RenderEffectBlur
import eightbitlab.com.blurview.RenderScriptBlur
import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.roundToInt

internal class GlassBackdrop private constructor(
    private val root: ViewGroup,
    context: Context,
) {
    private val region = Rect()
    private val scratch = Rect()
    private val at = IntArray(2)
    private val rootAt = IntArray(2)

    private val life = BackdropLife<DrasalorGlassView, BlurAlgorithm>(
        newEngine = { newAlgorithm(context) },
        destroyEngine = { it.destroy() },
    )
    private val members get() = life.members
    private val blurred = HashMap<Int, Bitmap>(4)

    private var capture: Bitmap? = null
    private var captureCanvas: Canvas? = null

    private var dirty = true
    var capturing = false
        private set

    // Time of the last refresh; throttles the expensive capture+blur.
    private var lastRefresh = 0L

    // True after an OnDrawListener (another view's content) and not yet served.
    // Gentler (gates the refresh to one per THROTTLE_MS, deferring rather than
    // dropping) than the hard `dirty` set by attach/scroll/invalidateBackdrop.
    private var throttled = false

    /**
     * An unthrottled dirty always refreshes; a throttled one waits 64 ms from the last refresh,
     * e.g. last refresh at 1000 ms, a foreign draw at 1030 ms stays dirty until a pre-draw at or
     * after 1064 ms.
     */
    private fun due(): Boolean = !throttled || SystemClock.uptimeMillis() - lastRefresh >= THROTTLE_MS

    private var listening = false

    private val onDraw = ViewTreeObserver.OnDrawListener {
        // Draw callbacks during a capture are not counted as foreign content.
        if (capturing) return@OnDrawListener
        // The first draw after a refresh invalidated the members is our own;
        // `selfDraw` absorbs it so only foreign draws mark the backdrop dirty.
        if (selfDraw) {
            selfDraw = false
            return@OnDrawListener
        }
        dirty = true
        throttled = true
    }
    private var selfDraw = false

    private val onPreDraw = ViewTreeObserver.OnPreDrawListener {
        // Always true, so the frame is never cancelled.
        if (dirty && members.isNotEmpty() && due()) refresh()
        true
    }

    // A scroll moves content on screen; mark dirty, unthrottled, so the next
    // pass re-captures against the new scroll.
    private val onScroll = ViewTreeObserver.OnScrollChangedListener {
        dirty = true
        throttled = false
    }

    fun attach(view: DrasalorGlassView) {
        if (!life.join(view)) return
        if (!listening) {
            val obs = root.viewTreeObserver
            obs.addOnPreDrawListener(onPreDraw)
            obs.addOnScrollChangedListener(onScroll)
            obs.addOnDrawListener(onDraw)
            listening = true
        }
        dirty = true
    }

    fun detach(view: DrasalorGlassView) {
        if (!life.leave(view)) return
        if (listening) {
            val obs = root.viewTreeObserver
            // Removing listeners from a dead observer throws, so a dead one is skipped.
            if (obs.isAlive) {
                obs.removeOnPreDrawListener(onPreDraw)
                obs.removeOnScrollChangedListener(onScroll)
                obs.removeOnDrawListener(onDraw)
            }
            listening = false
        }
        // Frees every cached bitmap; the next refresh rebuilds them.
        release()
        // This backdrop holds its root, so the weak key alone would never let either go.
        byRoot.remove(root)
    }

    /** Force the next pre-draw cycle to recapture and re-blur under the glass. */
    fun invalidateBackdrop() { dirty = true }

    /** The blurred frame for [radiusPx], keyed by its blur kernel — shared
     * across every member with the same kernel. */
    fun backdropFor(radiusPx: Float): Bitmap? = blurred[key(radiusPx)]

    /** Region origin in the ROOT view's coordinates. */
    val originX: Int get() = region.left
    val originY: Int get() = region.top

    /**
     * Union the bounds of every shown, non-empty member, relative to the root,
     * into [region], clamped to the root's size. Returns false when nothing is
     * left to capture.
     */
    private fun unionOfMembers(w: Int, h: Int): Boolean {
        region.setEmpty()
        root.getLocationInWindow(rootAt)
        for (view in members) {
            if (!view.isShown || view.width <= 0 || view.height <= 0) continue
            view.getLocationInWindow(at)
            // Window positions minus the root's window position give root coordinates.
            scratch.set(at[0] - rootAt[0], at[1] - rootAt[1], at[0] - rootAt[0] + view.width, at[1] - rootAt[1] + view.height)
            region.union(scratch)
        }
        // Offscreen / zero-sized members: nothing worth capturing.
        if (region.isEmpty) return false
        // Clamp to the root.
        return region.intersect(0, 0, w, h)
    }

    private fun refresh() {
        val w = root.width
        val h = root.height
        if (w <= 0 || h <= 0) return
        if (!unionOfMembers(w, h)) return

        val rw = region.width()
        val rh = region.height()
        val algo = life.engine()
        // With SCALE about 1/6, a 600x300 region gives a 100x50 buffer; max(1) keeps a tiny region
        // from asking for a zero-sized bitmap.
        val bw = max(1, (rw * SCALE).roundToInt())
        val bh = max(1, (rh * SCALE).roundToInt())
        var buf = capture
        // The buffer is reused while the size holds and recycled when it changes.
        if (buf == null || buf.width != bw || buf.height != bh) {
            buf?.recycle()
            buf = Bitmap.createBitmap(bw, bh, algo.supportedBitmapConfig)
            capture = buf
            captureCanvas = Canvas(buf)
        }
        val c = captureCanvas ?: return
        c.save()
        // Clear first, or transparent parts of the root would keep the previous frame.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        // Scale the region in, shift it to the origin.
        c.scale(bw / rw.toFloat(), bh / rh.toFloat())
        c.translate(-region.left.toFloat(), -region.top.toFloat())
        // The finally block resets the flag and restores the canvas even if drawing throws, so the
        // next refresh starts from an unscaled canvas.
        capturing = true
        try {
            root.draw(c)
        } finally {
            capturing = false
            c.restore()
        }

        // Bake one blurred frame per DISTINCT kernel among the members; each
        // glass then just draws its kernel's frame.
        val keep = HashSet<Int>(4)
        for (v in members) keep.add(key(v.blurRadiusPx))
        // Drop kernels no member uses anymore.
        for (k in blurred.keys.toList()) if (k !in keep) blurred.remove(k)?.recycle()
        for (k in keep) {
            // Blur a copy so the capture buffer survives for the next kernel; the blur may return
            // the copy itself or a new bitmap, and only the unused one is recycled.
            val copy = buf.copy(algo.supportedBitmapConfig, true) ?: continue
            val out = algo.blur(copy, k)
            val prev = blurred.put(k, out)
            if (prev != null && prev !== out) prev.recycle()
            if (out !== copy) copy.recycle()
        }

        dirty = false
        throttled = false
        lastRefresh = SystemClock.uptimeMillis()
        // Set before invalidating the members, so the draw those invalidations cause is not taken
        // for foreign content.
        selfDraw = true
        for (view in members) view.invalidate()
    }

    /**
     * Radius is scaled with the capture, then clamped to RenderScript's blur limit of 25; e.g. 60
     * px gives 10, 200 px gives 25, and 2 px rounds to 0 and is raised to 1.
     */
    private fun key(radiusPx: Float): Int =
        (radiusPx * SCALE).coerceIn(0.1f, 25f).roundToInt().coerceAtLeast(1)

    private fun release() {
        blurred.values.forEach { it.recycle() }
        blurred.clear()
        capture?.recycle()
        capture = null
        captureCanvas = null
    }

    companion object {
        /** Downscale factor for the captured region; blur radii are scaled by it too. */
        internal const val SCALE = 0.16666667f

        private const val THROTTLE_MS = 64L

        private val byRoot = WeakHashMap<ViewGroup, GlassBackdrop>()

        fun of(root: ViewGroup, context: Context): GlassBackdrop =
            byRoot.getOrPut(root) { GlassBackdrop(root, context.applicationContext) }
    }
}

internal fun newAlgorithm(context: Context): BlurAlgorithm =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // RenderEffect exists only from API 31; below that, and as its fallback, RenderScript
        // blurs.
        RenderEffectBlur().apply { fallbackAlgorithm = RenderScriptBlur(context) }
    } else {
        RenderScriptBlur(context)
    }
