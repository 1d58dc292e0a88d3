/*
 * Registers the glass view with React Native and maps its JS props onto it, converting dp lengths
 * to pixels and triggering the redraw or backdrop refresh that each prop needs.
 */
package com.drasalor.rn

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.facebook.react.uimanager.PixelUtil
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class DrasalorGlassViewManager : ViewGroupManager<DrasalorGlassView>() {
    override fun getName() = "DrasalorGlassView"

    override fun createViewInstance(context: ThemedReactContext) = DrasalorGlassView(context)

    /**
     * The outline provider reads radius, so the outline must be rebuilt for the clip to follow.
     */
    @ReactProp(name = "glassRadius")
    fun setRadius(view: DrasalorGlassView, radius: Float) { view.radius = PixelUtil.toPixelFromDIP(radius); view.invalidateOutline() }

    /**
     * Blur is floored at 0.1 px, so 0 dp becomes 0.1, and a new radius invalidates the bitmap
     * backdrop.
     */
    @ReactProp(name = "blurRadius", defaultFloat = 9f)
    fun setBlur(view: DrasalorGlassView, radius: Float) { view.blurRadiusPx = PixelUtil.toPixelFromDIP(radius).coerceAtLeast(0.1f); view.invalidateBackdrop() }

    @ReactProp(name = "overlayColor", customType = "Color")
    fun setOverlay(view: DrasalorGlassView, color: Int) { view.overlay = color; view.invalidate() }

    @ReactProp(name = "edgeColor", customType = "Color")
    fun setEdge(view: DrasalorGlassView, color: Int) { view.edge = color; view.invalidate() }

    @ReactProp(name = "fallbackColor", customType = "Color")
    fun setFallback(view: DrasalorGlassView, color: Int) { view.fallback = color; view.invalidate() }
}

// Saturation boost applied when drawing the blurred backdrop.
val saturationFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1.7f) })
/**
 * One paint is shared by every glass view's bitmap draw; FILTER_BITMAP_FLAG smooths the upscaled
 * slice.
 */
internal val saturationPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = saturationFilter }
