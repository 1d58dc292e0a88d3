/*
 * Draws a rounded panel whose background is a blurred slice of what lies behind it, then its
 * children, then a thin edge stroke. On API 31+ a GlassRenderBackdrop on the root view calls
 * recordSlice, and onDraw replays the recorded slice. Below that, a GlassBackdrop on the activity
 * content view supplies a bitmap that onDraw crops by the view's offset from that root. Both
 * backdrops are obtained on attach and dropped on detach, and fallback fills the panel whenever
 * neither can provide anything.
 */
package com.drasalor.rn

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RecordingCanvas
import android.graphics.Rect
import android.graphics.RenderNode
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext

import kotlin.math.min

/**
 * Rounded glass panel that draws a blurred backdrop behind its children: a recorded
 * RenderNode slice on API 31+, a slice of a captured backdrop bitmap below that.
 */
class DrasalorGlassView(context: ThemedReactContext) : FrameLayout(context) {
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = PixelUtil.toPixelFromDIP(0.5f)
    }
    var radius = 0f
    var blurRadiusPx = PixelUtil.toPixelFromDIP(9f)
    var overlay = Color.TRANSPARENT
    var edge = Color.TRANSPARENT
    var fallback = Color.TRANSPARENT
    private var backdrop: GlassBackdrop? = null
    private var renderBackdrop: GlassRenderBackdrop? = null
    private var slice: RenderNode? = null
    private var sliceReady = false
    private val sliceInverse = Matrix()
    private var contentRoot: ViewGroup? = null
    internal val rootMatrix = Matrix()
    internal var sliceWanted = false
    /**
     * Scratch rects and location arrays are reused by each onDraw, so drawing allocates nothing.
     */
    private val srcRect = Rect()
    private val dstRect = Rect()
    private val here = IntArray(2)
    private val rootAt = IntArray(2)

    init {
        // FrameLayout skips onDraw by default, and the backdrop is painted there; clipping to the
        // rounded outline trims the backdrop, children and edge alike.
        setWillNotDraw(false)
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, width, height, corner())
            }
        }
    }

    override fun draw(canvas: Canvas) {
        // While the attached bitmap backdrop reports capturing, the view draws nothing, children
        // included.
        if (backdrop?.capturing == true) return
        super.draw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        edgePaint.color = edge
        // The stroke is centered on the path, so insetting it by half its width keeps all of it
        // inside the outline clip; at density 2 the stroke is 1px and the inset 0.5px.
        val inset = edgePaint.strokeWidth / 2f
        canvas.drawRoundRect(inset, inset, width - inset, height - inset, corner(), corner(), edgePaint)
    }

    /**
     * Caps the radius at half the shorter side: radius 30 on a 100×40 view gives 20, a full pill.
     */
    private fun corner() = min(radius, min(width, height) / 2f)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A null from GlassRenderBackdrop.of leaves both backdrops null, so onDraw paints the
            // fallback.
            renderBackdrop = (rootView as? ViewGroup)?.let { GlassRenderBackdrop.of(it)?.also { b -> b.attach(this) } }
        } else {
            // Sample a captured bitmap of the activity's content view.
            contentRoot = (context as ThemedReactContext).currentActivity?.window
                ?.decorView?.findViewById(android.R.id.content)
            backdrop = contentRoot?.let { GlassBackdrop.of(it, context)?.also { b -> b.attach(this) } }
        }
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            renderBackdrop?.detach(this)
            // Dropping the display list and clearing sliceReady makes onDraw fall back until a new
            // slice is recorded.
            slice?.discardDisplayList()
            sliceReady = false
        }
        renderBackdrop = null
        backdrop?.detach(this)
        backdrop = null
        contentRoot = null
        super.onDetachedFromWindow()
    }

    internal fun recordSlice(blur: RenderNode, l: Int, t: Int, down: Float) {
        // A non-invertible rootMatrix leaves the previous recording untouched.
        if (!rootMatrix.invert(sliceInverse)) return
        val s = slice ?: RenderNode("drasalor-glass-slice").also { slice = it }
        s.setPosition(0, 0, width, height)
        val canvas = s.beginRecording()
        try {
            // Undoing rootMatrix, then applying the l, t offset and the down scale, maps the blur
            // node into this view's local space.
            canvas.concat(sliceInverse)
            canvas.translate(l.toFloat(), t.toFloat())
            canvas.scale(down, down)
            canvas.drawRenderNode(blur)
        } finally {
            s.endRecording()
        }
        // Only the first recording needs an invalidate to switch onDraw off the fallback; later
        // recordings replace the display list of the same node this view already draws.
        if (!sliceReady) {
            sliceReady = true
            invalidate()
        }
    }

    fun invalidateBackdrop() {
        backdrop?.invalidateBackdrop()
        invalidate()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children are not laid out here; a layout change only invalidates the bitmap backdrop.
        if (changed) backdrop?.invalidateBackdrop()
    }

    override fun onDraw(canvas: Canvas) {
        if (renderBackdrop != null) {
            val snapshot = slice
            // The slice is drawn only on a hardware RecordingCanvas; a software canvas gets the
            // fallback color.
            if (sliceReady && snapshot != null && canvas.isHardwareAccelerated &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                (canvas as RecordingCanvas).drawRenderNode(snapshot)
            } else {
                canvas.drawColor(fallback)
            }
            if (Color.alpha(overlay) != 0) canvas.drawColor(overlay)
            return
        }

        val base = backdrop
        val source = base?.backdropFor(blurRadiusPx)
        if (base == null || source == null) {
            canvas.drawColor(fallback)
        } else {
            // With no content root, nothing is drawn, not even the overlay.
            val root = parentRootOffset() ?: return
            val u = GlassBackdrop.SCALE // backdrop pixels per view pixel
            // Example with a scale of 0.25: offset (200, 600), origin (0, 100) and a 400×200 view
            // give srcRect (50, 125) to (150, 175); coerceAtLeast(1) keeps a tiny view from giving
            // a zero-size source.
            val x = ((root[0] - base.originX) * u).toInt()
            val y = ((root[1] - base.originY) * u).toInt()
            srcRect.set(
                x, y, x + (width * u).toInt().coerceAtLeast(1), y + (height * u).toInt().coerceAtLeast(1)
            )
            // Clamp to the bitmap's bounds.
            if (srcRect.right > source.width) srcRect.right = source.width
            if (srcRect.bottom > source.height) srcRect.bottom = source.height
            // A view lying past the bitmap's right or bottom edge ends up with an empty rect and
            // shows the fallback.
            if (srcRect.isEmpty) {
                canvas.drawColor(fallback)
            } else {
                dstRect.set(0, 0, width, height)
                // The small source rect is stretched over the whole view, with bitmap filtering
                // and the shared saturation boost.
                canvas.drawBitmap(source, srcRect, dstRect, saturationPaint)
            }
        }
        if (Color.alpha(overlay) != 0) canvas.drawColor(overlay)
    }

    // Offset of this view relative to the content root, in window pixels.
    private fun parentRootOffset(): IntArray? {
        val root = contentRoot ?: return null
        getLocationInWindow(here)
        root.getLocationInWindow(rootAt)
        here[0] -= rootAt[0]
        here[1] -= rootAt[1]
        // Returns the shared here array, so the next call overwrites its values.
        return here
    }
}
