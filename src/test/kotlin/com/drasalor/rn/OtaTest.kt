/*
 * Runs the OTA engine from a real app start. stage downloads a bundle with a bearer token, checks
 * its SHA-256 and its signature trailer, and installs it as pending under jsbundle/<rev>. A
 * restart loads the pending rev and counts attempts. markBootOk promotes it to active, and two
 * unconfirmed starts burn it back to the active rev. State is read from jsbundle/state.json and
 * the module constants. Reload, launch cover, reset and exit-report calls are checked on the same
 * running app.
 */
package com.drasalor.rn

import android.app.ActivityManager
import android.app.ApplicationExitInfo.REASON_ANR
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_CRASH_NATIVE
import android.app.ApplicationExitInfo.REASON_SIGNALED
import android.app.ApplicationExitInfo.REASON_USER_REQUESTED
import android.os.Build
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import com.drasalor.backend.BackendStandIn
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

/** The OTA engine from the app's start: JS calls DrasalorBundle; bundles come from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
  /**
   * The server is started before the app and stopped after each test.
   */
  private val backend = BackendStandIn().start()
  private val app = startApp()
  private val root = File(app.get().filesDir, "jsbundle")
  /**
   * An EC private key decoded from a base64 PKCS8 resource, so tests can sign bundles themselves.
   */
  private val key = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(
    Base64.getDecoder().decode(javaClass.getResource("/ota-signer.pk8.b64")!!.readText().trim())))

  @After fun stop() = backend.stop()

  private fun mod() = app.module<DrasalorBundleModule>("DrasalorBundle")
  private fun const(k: String) = mod().getConstants()[k]
  /**
   * JSON values come back as strings, so numbers compare as "1" and arrays as "[2]".
   */
  private fun state(k: String) = JSONObject(File(root, "state.json").readText()).get(k).toString()
  /**
   * A reload makes the host choose a bundle again; bundleSource reports the file it picked.
   */
  private fun restart() = app.host.reload("start")
  private fun source() = app.host.bundleSource
  private fun path(rev: Long) = File(root, "$rev/index.android.bundle").path
  private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
  private fun confirm() = js { mod().markBootOk(it) }.await()

  /** A bundle as the signer makes it: body, then the trailer line. */
  private fun signed(rev: Long, builtFor: String = "1.0", body: ByteArray = "js $rev\n".toByteArray()): ByteArray {
    // The signed text is newline-joined: "android", 7 (the nativeAbi constant), the rev, builtFor
    // and the hex SHA-256 of the body. The trailer then carries built_for and the base64
    // signature.
    val sig = Signature.getInstance("SHA256withECDSA").run {
      initSign(key); update("android\n7\n$rev\n$builtFor\n${sha(body)}".toByteArray()); sign()
    }
    return body + "//# drasalor-ota-v1 built_for=$builtFor sig=${Base64.getEncoder().encodeToString(sig)}\n".toByteArray()
  }

  /** JS's stage() of [bytes], served behind bearer token "tok". */
  private fun stage(rev: Long, bytes: ByteArray = signed(rev), sha: String = sha(bytes), token: String = "tok"): JsPromise {
    // The bundle is always served behind "tok", so any other token gets HTTP 401.
    backend.serve("/b/$rev", bytes, "tok")
    return js { mod().stage("${backend.base}/b/$rev", token, sha, rev.toDouble(), it) }
  }

  /**
   * A fresh install runs the built-in bundle with no active or pending rev and no spinning cover.
   */
  @Test fun constantsAtFreshInstall() = assertEquals(mapOf("nativeAbi" to 7, "activeJsRev" to 0L, "pendingJsRev" to 0L,
    "binaryVersion" to "1.0", "launchCoverSpinning" to false, "loadedJsRev" to 0L), mod().getConstants())

  @Test fun startupTriesStagedRevTwiceThenBurnsItAndFallsBackToActive() {
    assertEquals(OtaBundleLoader.BUILT_IN, source())
    stage(1).await(); restart()
    // The first start on a staged rev loads it and records one attempt.
    assertEquals(path(1) to 1L, source() to const("loadedJsRev")); assertEquals("1", state("attempts"))
    confirm(); stage(2).await(); restart(); restart()
    assertEquals(path(2) to "2", source() to state("attempts"))
    // After two unconfirmed starts the third burns rev 2 into badRevs, falls back to active rev 1,
    // clears pending and deletes rev 2's directory.
    restart() // never confirmed after two starts
    assertEquals(path(1) to "[2]", source() to state("badRevs"))
    assertEquals(0L, const("pendingJsRev")); assertFalse(File(root, "2").exists())
    assertEquals("stage_failed", stage(2).rejection()) // a burnt rev is refused and its file deleted
    assertFalse(File(path(2)).exists() || File(root, "staging-2.bundle").exists())
  }

  @Test fun startupDropsVanishedBundlesAndResetsForAnotherBinary() {
    // A deleted pending file leaves pending at 0 while active rev 1 still loads.
    stage(1).await(); confirm(); stage(2).await(); File(path(2)).delete(); restart()
    assertEquals(path(1) to "0", source() to state("pendingRev"))
    // Once the active file is gone too, startup returns to the built-in bundle with activeRev 0.
    File(path(1)).delete(); restart()
    assertEquals(OtaBundleLoader.BUILT_IN to "0", source() to state("activeRev"))
    stage(3).await()
    // A changed lastUpdateTime reads as another binary: staged rev 3 is dropped and only
    // state.json is left.
    shadowOf(app.get().packageManager).getInternalMutablePackageInfo(app.get().packageName).lastUpdateTime = 42
    restart()
    assertEquals(OtaBundleLoader.BUILT_IN to "0", source() to state("pendingRev"))
    assertEquals(listOf("state.json"), root.list()!!.toList())
  }

  @Test fun stageResumesPartialDownloadWithTokenAndInstallsPending() {
    val bytes = signed(1)
    // A 10-byte partial staging file makes stage send "Range: bytes=10-". The finished file must
    // equal the full signed bundle, and the staging file is removed.
    File(root, "staging-1.bundle").writeBytes(bytes.copyOf(10))
    assertEquals(true, stage(1, bytes).await())
    val h = backend.requests.single().headers
    assertEquals("Bearer tok" to "bytes=10-", h["authorization"] to h["range"])
    assertEquals(bytes.toList(), File(path(1)).readBytes().toList())
    assertEquals(1L, const("pendingJsRev")); assertFalse(File(root, "staging-1.bundle").exists())
  }

  @Test fun stageRefusesBadRevsShaSignaturesOlderBuildsAndDeletesTheFile() {
    // Rev 0 is refused before any download.
    assertEquals("bad_rev", stage(0).rejection())
    val tampered = signed(2).also { it[0] = 'J'.code.toByte() }
    // Each case must reject with stage_failed, give a message containing the reason, and leave no
    // staging file. The cases are: a wrong token, the SHA of other bytes, an unsigned body, a
    // changed first byte, a bundle built for 0.9, and rev 2 again after it became active.
    for ((call, why) in listOf<Pair<() -> JsPromise, String>>(
        { stage(2, token = "wrong") } to "HTTP 401", { stage(2, sha = sha(signed(3))) } to "sha256",
        { stage(2, "js 2\n".toByteArray()) } to "not signed", { stage(2, tampered) } to "does not verify",
        { stage(2, signed(2, "0.9")) } to "built for app 0.9", { stage(2).await(); confirm(); stage(2) } to "not newer")) {
      val p = call()
      assertEquals("stage_failed", p.rejection()); assertTrue(p.message, p.message!!.contains(why))
      assertFalse(File(root, "staging-2.bundle").exists())
    }
    // Only the last case changed state: rev 2 was staged and confirmed, so it is active with
    // nothing pending.
    assertEquals(2L to 0L, const("activeJsRev") to const("pendingJsRev"))
  }

  @Test fun reloadNowClosesKeyboardCoversAndStartsTheStagedRev() {
    val a = app.get()
    val imm = a.getSystemService(InputMethodManager::class.java)!!
    // A focused EditText with the soft keyboard up lets the test see reloadNow close it.
    EditText(a).also { a.setContentView(it); it.requestFocus(); imm.showSoftInput(it, 0) }
    stage(1).await()
    assertEquals(true, js { mod().reloadNow("dark", it) }.await())
    assertFalse(shadowOf(imm).isSoftInputVisible)
    assertEquals(path(1) to 1L, source() to const("loadedJsRev")); assertEquals(false, const("launchCoverSpinning"))
    stage(2).await()
    // The spinning variant puts its cover on top of the decor view, with a ProgressBar as the
    // cover's second child.
    assertEquals(true, js { mod().reloadNowSpinning("light", "#3366ff", it) }.await())
    assertEquals(path(2) to true, source() to const("launchCoverSpinning"))
    val decor = a.window.decorView as ViewGroup
    assertTrue((decor.getChildAt(decor.childCount - 1) as ViewGroup).getChildAt(1) is ProgressBar)
  }

  @Test fun reloadIsRefusedAsReloadGateSaysAndWithoutAnActivity() {
    // reloadNow resolves false when nothing is staged, when the activity is paused, when the
    // staged rev is already running, and when the staged file is gone.
    fun reload() = js { mod().reloadNow("dark", it) }.await()
    assertEquals(false, reload()) // nothing staged
    stage(1).await(); app.pause()
    assertEquals(false, reload()); app.resume() // no activity to cover
    assertEquals(true, reload()); assertEquals(false, reload()) // already running the staged rev
    stage(2).await(); File(path(2)).delete()
    assertEquals(false, reload()) // staged file gone
    assertEquals(path(1), source())
    // As the trailing comment says, a refusal comes back for a rev picked when the runtime has not
    // started on it.
    assertNotNull(ReloadGate.refusal(null, 2, true)) // runtime not started on a picked bundle
  }

  @Test fun versionNewerComparesNumericParts() {
    // Equal versions are not newer, and neither is "1.2" against "1.2.0" or "1.0" against "1.0.1".
    assertFalse(OtaSignature.versionNewer("1.2.3", "1.2.3") || OtaSignature.versionNewer("1.2", "1.2.0"))
    assertFalse(OtaSignature.versionNewer("1.0", "1.0.1"))
    // Parts compare as numbers, so 1.10 beats 1.9, and "2.0-rc1" still counts as newer than
    // "1.9.9".
    assertTrue(OtaSignature.versionNewer("1.10", "1.9") && OtaSignature.versionNewer("2.0-rc1", "1.9.9"))
  }

  @Test fun markBootOkPromotesPendingAndDropsTheSupersededRev() {
    stage(1).await(); restart(); confirm(); stage(2).await(); restart()
    // A second confirm on an already promoted rev still resolves true.
    repeat(2) { assertEquals(true, confirm()) }
    assertEquals(2L to 0L, const("activeJsRev") to const("pendingJsRev"))
    // Promoting rev 2 deletes the superseded rev 1.
    assertFalse(File(root, "1").exists()); assertTrue(File(path(2)).exists())
  }

  @Test fun resetToBuiltInWipesRevsAndState() {
    stage(1).await(); confirm(); stage(2).await()
    assertEquals(true, js { mod().resetToBuiltIn(it) }.await())
    // Reset removes every rev directory and keeps only state.json.
    assertEquals(listOf("state.json"), root.list()!!.toList())
    assertEquals(0L to 0L, const("activeJsRev") to const("pendingJsRev")); restart()
    assertEquals(OtaBundleLoader.BUILT_IN, source())
  }

  @Test fun releaseLaunchCoverTakesDownCoverAndSplashHold() {
    val decor = app.get().window.decorView as ViewGroup
    // The cover is one extra decor child; releasing it removes that child, and a second release
    // resolves false.
    val n = decor.childCount
    stage(1).await(); js { mod().reloadNow("dark", it) }.await()
    assertEquals(n + 1, decor.childCount)
    assertEquals(true, js { mod().releaseLaunchCover(it) }.await())
    assertEquals(n, decor.childCount)
    assertEquals(false, js { mod().releaseLaunchCover(it) }.await())
  }

  @Test fun pendingExitReportsListsRecentExitsByReason() {
    val am = shadowOf(app.get().getSystemService(ActivityManager::class.java))
    // Every exit gets timestamp 7; only the ANR and the native crash carry a trace.
    fun exit(reason: Int, status: Int, desc: String, trace: String? = null) = am.addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder().setReason(reason).setStatus(status).setTimestamp(7).setDescription(desc)
        .apply { trace?.let { setTraceInputStream(it.byteInputStream()) } }.build())
    exit(REASON_ANR, 0, "input timeout", "anr")
    exit(REASON_CRASH_NATIVE, 11, "segv", "tomb")
    exit(REASON_SIGNALED, 9, "kill")
    exit(REASON_USER_REQUESTED, 0, "user")
    exit(REASON_CRASH, 0, "boom")
    // Exits are reported in reverse order of adding, and the user-requested one is left out. The
    // signaled exit and the native crash add their status as "signal", traces come base64-encoded,
    // and "at" is a double.
    val r = (js { mod().pendingExitReports(it) }.await() as WritableMap).toHashMap()
    assertEquals("Android ${Build.VERSION.RELEASE} (API 35)" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
      r["os"] to r["device"])
    fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    assertEquals(listOf(mapOf("at" to 7.0, "reason" to "crash", "description" to "boom"),
      mapOf("at" to 7.0, "reason" to "signaled", "signal" to 9, "description" to "kill"),
      mapOf("at" to 7.0, "reason" to "crash_native", "signal" to 11, "description" to "segv", "trace" to b64("tomb")),
      mapOf("at" to 7.0, "reason" to "anr", "description" to "input timeout", "trace" to b64("anr"))), r["exits"])
  }
}
