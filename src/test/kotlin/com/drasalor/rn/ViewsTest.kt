/*
 * Checks the app's React view managers. manager() looks one up by name in the started host and
 * pairs it with a ThemedReactContext to create views in. The tests compare the classes of the
 * created views and check how glass props become pixels at xhdpi, where one dp is two pixels.
 */
package com.drasalor.rn

import android.graphics.Outline
import android.widget.FrameLayout
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** A view manager from the started app's host, with the context React creates its views in. */
@Suppress("UNCHECKED_CAST")
fun <T : ViewManager<*, *>> ActivityController<MainActivity>.manager(name: String): Pair<T, ThemedReactContext> =
  host.viewManagers[name] as T to ThemedReactContext(host.currentReactContext as ReactApplicationContext, get())

/** The app shown after JS released the launch splash (held, it cancels every pre-draw). */
fun startShown(): ActivityController<MainActivity> =
  Robolectric.buildActivity(MainActivity::class.java).create().start().postCreate(null).resume().also { app ->
    js { app.module<DrasalorBundleModule>("DrasalorBundle").releaseLaunchCover(it) }.await() }.visible()

@RunWith(RobolectricTestRunner::class)
class ViewsTest {
  @Test
  fun hostOffersEachViewManagerCreatingItsView() {
    val app = startApp()
    // javaClass equality means the scroll host and scan view must be plain FrameLayouts, not
    // subclasses.
    for ((name, type) in listOf("DrasalorGlassView" to DrasalorGlassView::class.java,
        "DrasalorScrollHost" to FrameLayout::class.java, "DrasalorScanView" to FrameLayout::class.java)) {
      val (vm, ctx) = app.manager<ViewManager<*, *>>(name)
      assertEquals(type, vm.createView(ctx).javaClass)
    }
  }

  @Test
  @Config(qualifiers = "xhdpi")
  fun glassPropsReachTheViewInPixels() {
    val (vm, ctx) = startApp().manager<DrasalorGlassViewManager>("DrasalorGlassView")
    val v = vm.createView(ctx)
    assertEquals(18f, v.blurRadiusPx) // default 9 dp
    vm.updateProperties(v, mapOf("glassRadius" to 30, "blurRadius" to 12, "overlayColor" to 1,
      "edgeColor" to 2, "fallbackColor" to 3))
    // Sizes double (30 dp to 60 px, 12 dp to 24 px), while colors pass through unchanged.
    assertEquals(listOf(60f, 24f, 1, 2, 3), listOf(v.radius, v.blurRadiusPx, v.overlay, v.edge, v.fallback))
    vm.updateProperties(v, mapOf("blurRadius" to 0))
    // A zero blur is expected to become 0.1 px, not 0.
    assertEquals(0.1f, v.blurRadiusPx)
    vm.updateProperties(v, mapOf("blurRadius" to null))
    // Null restores the 9 dp default.
    assertEquals(18f, v.blurRadiusPx)
    // The outline's corner is capped at half the shorter side.
    val o = Outline()
    // 100×40 caps the radius at 20, half of 40, below the 60 px radius; 200×200 allows up to 100,
    // so 60 stands.
    for ((w, h, r) in listOf(Triple(100, 40, 20f), Triple(200, 200, 60f))) {
      v.layout(0, 0, w, h)
      v.outlineProvider.getOutline(v, o)
      assertEquals(r, o.radius)
    }
  }
}
