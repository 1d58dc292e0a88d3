@file:JvmName("DrasalorGlassViewManagerKt")

package com.drasalor.rn

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

// Saturation boost applied when drawing the blurred backdrop.
val saturationFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(1.7f) })
/**
 * Shared by every glass view; bitmap filtering smooths the 6x upscale of the backdrop.
 */
internal val saturationPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = saturationFilter }
