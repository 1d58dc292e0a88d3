/*
 * Covers the RenderNode glass backdrop end to end in a shown activity. Glass views created through
 * the view manager register with one shared backdrop. On pre-draw the backdrop groups the visible
 * members into clusters whose blur-grown rects overlap, records one node per cluster and one blur
 * per cluster and sigma, and gives each member a slice. Removing views releases slices, listeners
 * and display lists. Private state is read through peek, and the second test renders a cluster
 * node to check where children were recorded.
 */
package com.drasalor.rn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Only fields declared on the receiver's exact runtime class are found; an inherited field throws
 * NoSuchFieldException. The cast is unchecked, so a wrong T fails only where the value is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.peek(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassRenderTest {
  @Test
  fun glassOverContentGetsClusteredBlurredSlicesAndReleasesThem() {
    val app = startShown()
    val (vm, ctx) = app.manager<DrasalorGlassViewManager>("DrasalorGlassView")
    val content = FrameLayout(app.get())
    content.addView(View(app.get()).apply { setBackgroundColor(Color.RED) })
    // A fully transparent parent lets d register as a member while it is not wanted for a slice.
    val hidden = FrameLayout(app.get()).apply { alpha = 0f }
    content.addView(hidden)
    fun glass(l: Int, t: Int, blur: Int, parent: ViewGroup = content) = vm.createView(ctx).also {
      vm.updateProperties(it, mapOf("blurRadius" to blur, "fallbackColor" to Color.BLUE, "overlayColor" to 0x80FFFFFF.toInt()))
      parent.addView(it, FrameLayout.LayoutParams(100, 50).apply { leftMargin = l; topMargin = t })
    }
    val a = glass(40, 40, 8)
    val b = glass(150, 80, 24) // overlaps a once grown by its margin
    val c = glass(40, 300, 8)
    val d = glass(40, 40, 8, hidden)
    app.get().setContentView(content)
    shadowOf(Looper.getMainLooper()).idle()
    val back: Any = a.peek("renderBackdrop")
    // All four members share one backdrop, including d under the hidden parent.
    assertEquals(setOf(a, b, c, d), back.peek<List<*>>("members").toSet())
    app.get().window.decorView.viewTreeObserver.dispatchOnPreDraw()

    // Cluster rects are in root coordinates, so every expected rect is shifted by content's offset
    // in the window.
    val at = IntArray(2).also(content::getLocationInWindow)
    assertEquals(listOf(true, true, true, false), listOf(a, b, c, d).map { it.sliceWanted })
    val clusters = back.peek<List<Any>>("clusters")
    // a and b overlap once grown and form one cluster, c stands alone, and d is left out.
    assertEquals(listOf(listOf(a, b), listOf(c)), clusters.map { it.peek<List<*>>("surfaces") })
    // Members grown by 3 sigma, clipped to the root: a's 8 px gives 24, b's 24 px gives 72.
    fun r(l: Int, t: Int, rr: Int, bb: Int) = RectF((l + at[0]).toFloat(), (t + at[1]).toFloat(),
      minOf(rr + at[0], content.rootView.width).toFloat(), (bb + at[1]).toFloat())
    // Worked through: a (40,40)-(140,90) grown by 24 gives (16,16)-(164,114), and b
    // (150,80)-(250,130) grown by 72 gives (78,8)-(322,202). Their union is (16,8)-(322,202), with
    // the right edge clipped to the root width. c (40,300)-(140,350) grows to (16,276)-(164,374).
    assertEquals(listOf(r(16, 8, 322, 202), r(16, 276, 164, 374)), clusters.map { it.peek<RectF>("rect") })
    val nodes = back.peek<List<RenderNode>>("nodes")
    assertTrue(nodes.all { it.hasDisplayList() })
    // One blur per (cluster, sigma), downscaled by GlassMath: sigma 24 records at a quarter.
    val w = clusters[0].peek<RectF>("rect").width().toInt()
    val blurs = back.peek<Map<Long, Any>>("blurs")
    // The first cluster is 194 tall (202−8). Sigma 8 keeps full size, w×194. Sigma 24 records at a
    // quarter: w/4 rounded up by 194/4=48.5 rounded up to 49. The second cluster at sigma 8 is
    // 148×98 (164−16, 374−276).
    assertEquals(mapOf(128L to (w to 194), 384L to ((w + 3) / 4 to 49), 1_000_128L to (148 to 98)),
      blurs.mapValues { (_, v) -> v.peek<RenderNode>("node").let { it.width to it.height } })
    val slice = a.peek<RenderNode>("slice")
    // The slice matches the member's own 100×50 size.
    assertEquals(100 to 50, slice.width to slice.height)
    assertTrue(a.peek<Boolean>("sliceReady") && slice.hasDisplayList())

    // A software canvas gets the fallback colour, then the half-white overlay.
    val bmp = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
    a.draw(Canvas(bmp))
    val px = bmp.getPixel(50, 25)
    // Blue under a half-white overlay gives red 128, green 128 and blue 255.
    assertEquals(listOf(128, 128, 255), listOf(Color.red(px), Color.green(px), Color.blue(px)))

    content.removeView(a)
    // Removing one member clears only its slice; the backdrop keeps listening while others remain.
    assertFalse(a.peek<RenderNode>("slice").hasDisplayList())
    assertTrue(back.peek<Boolean>("listening"))
    content.removeAllViews()
    // Removing the last members stops listening, empties the blurs and clears every cluster node.
    assertFalse(back.peek<Boolean>("listening"))
    assertTrue(blurs.isEmpty() && nodes.none { it.hasDisplayList() })
    assertNotSame("the released backdrop is let go with its root", back, GlassRenderBackdrop.of(app.get().window.decorView as ViewGroup))
  }

  @Test
  fun childAfterATranslucentSiblingIsRecordedInItsOwnPlace() {
    val app = startShown()
    val (vm, ctx) = app.manager<DrasalorGlassViewManager>("DrasalorGlassView")
    val content = FrameLayout(app.get())
    fun <V : View> box(l: Int, t: Int, w: Int, h: Int, v: V) =
      v.also { content.addView(it, FrameLayout.LayoutParams(w, h).apply { leftMargin = l; topMargin = t }) }
    // A half-transparent white box comes first in child order, then an opaque red box at
    // (40,40)-(80,80); the glass covers both.
    box(120, 40, 40, 40, View(app.get()).apply { setBackgroundColor(Color.WHITE); alpha = 0.5f })
    box(40, 40, 40, 40, View(app.get()).apply { setBackgroundColor(Color.RED) })
    val glass = box(20, 20, 160, 80, vm.createView(ctx))
    app.get().setContentView(content)
    shadowOf(Looper.getMainLooper()).idle()
    app.get().window.decorView.viewTreeObserver.dispatchOnPreDraw()

    // The cluster's recorded node, rendered in root coordinates and read back.
    val node = glass.peek<Any>("renderBackdrop").peek<List<RenderNode>>("nodes")[0]
    // The reader is sized to the node's right and bottom so a node positioned in root coordinates
    // fits. The bitmap width comes from rowStride/pixelStride because rows may be padded.
    val reader = ImageReader.newInstance(node.right, node.bottom, PixelFormat.RGBA_8888, 1,
      HardwareBuffer.USAGE_CPU_READ_OFTEN or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
    // The node alone is drawn synchronously into the reader's surface.
    HardwareRenderer().apply { setSurface(reader.surface); setContentRoot(node) }.createRenderRequest().syncAndDraw()
    val plane = reader.acquireNextImage().planes[0]
    val bmp = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, node.bottom, Bitmap.Config.ARGB_8888)
    bmp.copyPixelsFromBuffer(plane.buffer)
    val at = IntArray(2).also(content::getLocationInWindow)
    // (60,60) is the red box's centre in content coordinates. Reading red there shows the child
    // after the translucent sibling was recorded at its own offset.
    assertEquals(Color.RED, bmp.getPixel(60 + at[0], 60 + at[1]))
  }
}
