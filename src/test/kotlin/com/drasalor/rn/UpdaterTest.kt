/*
 * Drives DrasalorUpdaterModule against a local BackendStandIn. A download must land in the fixed
 * slot under cacheDir/updates, using bearer auth and emitting progress events. Install must accept
 * only that slot, holding a newer build of this package signed by the same key. Every event the
 * module emits is recorded in events through the React context's listener. JUnit builds the fields
 * afresh for each test, so each test gets its own app and server.
 */
package com.drasalor.rn

import android.content.pm.PackageInstaller
import android.os.Build
import android.os.Looper
import com.drasalor.backend.BackendStandIn
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
  private val app = startApp()
  private val ctx = app.get().applicationContext
  private val m = app.module<DrasalorUpdaterModule>("DrasalorUpdater")
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val backend = BackendStandIn().start()
  /**
   * 500,000 bytes, so every progress total reads 5e5.
   */
  private val body = ByteArray(500_000) { (it % 251).toByte() }
  private val slot = File(ctx.cacheDir, "updates/update.apk")

  init { app.host.currentReactContext!!.addEventListener { n, d -> events += n to (d as ReadableMap).toHashMap() } }

  @After fun stop() = backend.stop()

  @Test
  fun constantsAndADownloadToTheSlotWithTokenAndProgressTwice() {
    val c = m.getConstants()
    assertEquals(listOf("1.0", 1.0, Build.SUPPORTED_ABIS.toList()),
      listOf(c["versionName"], c["versionCode"], (c["abis"] as WritableArray).toArrayList()))
    backend.serve("/u.apk", body, token = "tk")
    // The second pass downloads over a slot that already holds the full file.
    repeat(2) {
      events.clear()
      assertEquals(slot.absolutePath, js { m.download("${backend.base}/u.apk", "tk", sha(body), it) }.await())
      assertTrue(slot.readBytes().contentEquals(body))
      assertEquals("Bearer tk", backend.requests.last().headers["authorization"])
      val progress = events.filter { it.first == "DrasalorUpdaterProgress" }.map { it.second }
      // Only the first and last progress events are pinned: 0 of 5e5, then 5e5 of 5e5.
      assertEquals(listOf(mapOf("read" to 0.0, "total" to 5e5), mapOf("read" to 5e5, "total" to 5e5)),
        listOf(progress.first(), progress.last()))
    }
    // The repeat must fetch from byte zero rather than resume from the existing slot.
    assertNull(backend.requests.last().headers["range"])
  }

  @Test
  fun installTakesOnlyTheSlotAndOnlyASelfUpgradeThenReportsTheInstallersStatus() {
    fun install(f: File) = js { m.install(f.path, it) }
    signSelf(ctx, 1)
    slot.apply { parentFile!!.mkdirs(); writeText("apk") }
    val other = File(ctx.cacheDir, "other.apk").apply { writeText("apk") }
    archive(ctx, other, ctx.packageName, 2, 1)
    // This file has the same package, code and key as the upgrade accepted later, yet it is
    // refused only because it lies outside the slot.
    assertEquals("the updater installs its own download only", install(other).also { it.rejection() }.message)
    // Each row is package, versionCode, certificate and an expected message fragment. The app
    // reports versionCode 1, so code 1 counts as not newer.
    for ((pkg, code, cert, why) in listOf(listOf("org.example", 2L, 1, "is not this app"),
        listOf(ctx.packageName, 1L, 1, "is not newer"), listOf(ctx.packageName, 2L, 2, "signed by another key"))) {
      archive(ctx, slot, pkg as String, code as Long, cert as Int)
      val p = install(slot)
      assertEquals("install", p.rejection())
      assertTrue(p.message, p.message!!.contains(why as String))
    }
    // No rejected install may leave an installer session behind.
    assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())

    archive(ctx, slot, ctx.packageName, 2, 1)
    assertEquals(true, install(slot).await())
    shadowOf(Looper.getMainLooper()).idle() // Robolectric's session sends the status intent bare
    installStatus(ctx, PackageInstaller.STATUS_FAILURE_ABORTED, "INSTALL_FAILED_ABORTED")
    shadowOf(Looper.getMainLooper()).idle()
    // The bare status intent yields status 1 with no message, and the explicit abort yields 3 with
    // its message.
    assertEquals(listOf(mapOf("status" to 1, "message" to null), mapOf("status" to 3, "message" to "INSTALL_FAILED_ABORTED")),
      events.filter { it.first == "DrasalorUpdaterResult" }.map { it.second })

    assertEquals(false, js { m.canInstall(it) }.await())
    js { m.openInstallSettings(it) }.await()
    assertEquals("package:com.drasalor.rn", shadowOf(app.get().application).nextStartedActivity.dataString)
  }
}
