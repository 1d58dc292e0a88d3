/*
 * Starts the app and checks that its host registers the Drasalor native modules, exactly three
 * view managers and the built-in JS bundle, with the started activity as the React context's
 * current activity.
 */
package com.drasalor.rn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start, as README's start command runs it: prints what started. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithModulesViewManagersAndBuiltInBundle() {
    val app = startApp()
    val host = app.host
    println("modules: ${host.nativeModules.keys}")
    println("view managers: ${host.viewManagers.keys}")
    println("bundle: ${host.bundleSource}")
    // containsAll leaves room for other modules, while the view manager set must match exactly.
    assertTrue(host.nativeModules.keys.containsAll(listOf("DrasalorCore", "DrasalorUpdater", "DrasalorDownloads",
      "DrasalorBundle", "DrasalorShareInbox", "DrasalorScan", "DrasalorMedia", "DrasalorDictate")))
    assertEquals(setOf("DrasalorGlassView", "DrasalorScrollHost", "DrasalorScanView"), host.viewManagers.keys)
    assertEquals(OtaBundleLoader.BUILT_IN, host.bundleSource)
    assertEquals(app.get(), host.currentReactContext!!.currentActivity)
  }
}
