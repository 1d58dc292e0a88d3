/*
 * Exercises the glass blur backdrop under Robolectric with native graphics. The first test drives
 * the bitmap backdrop directly: it lays out views in a shown activity, idles the main looper,
 * attaches a member and dispatches a pre-draw, then checks what was captured and how it was
 * released. The second test checks BackdropLife, which counts members, builds one engine lazily
 * and destroys it when the last member leaves. The third test checks the GlassMath helpers against
 * fixed inputs.
 */
package com.drasalor.rn

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GlassBackdropTest {
  /** The below-31 bitmap backdrop, driven directly (the view only picks it below API 31). */
  @Test
  fun bitmapBackdropCapturesMembersRegionAndBlursPerKernel() {
    val app = startShown()
    val (vm, ctx) = app.manager<DrasalorGlassViewManager>("DrasalorGlassView")
    val content = FrameLayout(app.get())
    content.addView(View(app.get()).apply { setBackgroundColor(Color.BLUE) })
    // The 60 px red column covers the left half of the 120 px glass region and blue fills the
    // rest, so the captured bitmap has a red/blue border to blur.
    content.addView(View(app.get()).apply { setBackgroundColor(Color.RED) }, FrameLayout.LayoutParams(60, 200))
    val v = vm.createView(ctx)
    vm.updateProperties(v, mapOf("blurRadius" to 30))
    content.addView(v, FrameLayout.LayoutParams(120, 60).apply { topMargin = 30 })
    app.get().setContentView(content)
    // Layout has to run before the backdrop reads member positions.
    shadowOf(Looper.getMainLooper()).idle()
    val back = GlassBackdrop.of(content, ctx)
    // attach only registers the member; capture happens when the decor view's tree observer
    // dispatches a pre-draw.
    back.attach(v)
    app.get().window.decorView.viewTreeObserver.dispatchOnPreDraw()
    // Region 120x60 at (0, 30), captured at 1/6: 20x10, red up to x 10; kernel 30/6 = 5.
    assertEquals(0 to 30, back.originX to back.originY)
    // backdropFor gives null for radius 6 but a bitmap for the member's own radius of 30.
    assertNull(back.backdropFor(6f))
    val bmp = back.backdropFor(30f)!!
    assertEquals(20 to 10, bmp.width to bmp.height)
    // Column 0 lies 10 captured pixels from the border, which a kernel of 5 cannot reach, so it
    // stays pure red. Column 9 is next to the border, so both its red and blue channels fall
    // strictly between 0 and 255.
    assertEquals(Color.RED, bmp.getPixel(0, 5))
    assertTrue(bmp.getPixel(9, 5).let { Color.red(it) in 1..254 && Color.blue(it) in 1..254 })
    // Detaching the only member releases everything: backdropFor returns null, the bitmap is
    // recycled, and of() builds a fresh backdrop for the same root.
    back.detach(v)
    assertNull(back.backdropFor(30f))
    assertNotSame("the released backdrop is let go with its root", back, GlassBackdrop.of(content, ctx))
    assertTrue(bmp.isRecycled)
  }

  @Test
  fun backdropLifeSharesOneEngineUntilTheLastMemberLeaves() {
    val destroyed = ArrayList<Any>()
    var during: Any? = null
    lateinit var life: BackdropLife<String, Any>
    // lateinit is needed because the destroy callback reads life.engine() while life is still
    // being built.
    life = BackdropLife({ Any() }, { destroyed += it; during = life.engine() })
    // join is true only for a new member, so the repeated "a" gives false.
    assertTrue(life.join("a") && !life.join("a") && life.join("b"))
    val e = life.engine()
    assertSame(e, life.engine())
    // leave is false for an unknown member and for one that is not the last; it is true only when
    // the member set becomes empty.
    assertFalse(life.leave("x") || life.leave("a"))
    assertTrue(destroyed.isEmpty())
    assertTrue(life.leave("b"))
    assertEquals(listOf(e), destroyed)
    assertNotSame(e, during) // an engine asked for during teardown is a new one
    assertFalse(life.leave("b"))
    assertEquals(1, destroyed.size)
    // idle never asks for an engine, so emptying its members calls no destroy.
    val idle = BackdropLife<String, Any>({ Any() }, { destroyed += it })
    assertTrue(idle.join("a") && idle.leave("a") && idle.members.isEmpty())
    assertEquals(1, destroyed.size) // no engine made, none destroyed
  }

  @Test
  fun glassMathRules() {
    // Sigma 5 gives 4.5/0.57735, about 7.79; sigma 0.5 gives 0.01.
    assertEquals(4.5f / 0.57735f, GlassMath.effectRadiusForSigma(5f), 1e-4f)
    assertEquals(0.01f, GlassMath.effectRadiusForSigma(0.5f))
    // The margin is 3 sigma rounded up, with negatives at 0: 2.1 gives 6.3, which rounds up to 7,
    // and 8 gives 24.
    assertEquals(listOf(0, 7, 24), listOf(-1f, 2.1f, 8f).map(GlassMath::marginPx))
    // Sigmas below 12 keep full size, 12 halves the capture, and 24 or more quarters it.
    assertEquals(listOf(1f, 2f, 4f, 4f), listOf(11.9f, 12f, 24f, 500f).map(GlassMath::downscaleFor))
    fun open(glass: Boolean, group: Boolean, depth: Int, area: Float, target: Float) =
      GlassMath.shouldOpen(glass, group, depth, area, target)
    // glass=true opens whatever the other inputs are. Otherwise depth 31 opens and 32 does not,
    // area 31 opens and 30 does not, and a target of 0 or no group keeps it shut.
    assertEquals(listOf(true, true, false, false, false, false), listOf(
      open(true, false, 99, 0f, 0f), open(false, true, 31, 31f, 10f), open(false, true, 32, 31f, 10f),
      open(false, true, 0, 30f, 10f), open(false, true, 0, 31f, 0f), open(false, false, 0, 31f, 10f)))
  }
}
