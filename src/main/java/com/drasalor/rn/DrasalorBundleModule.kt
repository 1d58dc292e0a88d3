package com.drasalor.rn

import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.util.Log
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * JS-facing bridge for the OTA engine.
 *
 *   DrasalorBundle.reloadNow(scheme)           -> Promise<bool>  take the staged js_rev in place of the one running
 *   DrasalorBundle.reloadNowSpinning(scheme, accent) -> Promise<bool>  …with a spinner in the given accent on the cover
 *   DrasalorBundle.pendingExitReports()        -> Promise  pending exit reports
 *   DrasalorBundle.stage(url, token, sha, jsRev) -> Promise<bool> download + verify + stage
 *   DrasalorBundle.markBootOk()                -> Promise<bool>  confirm a successful boot
 *   DrasalorBundle.releaseLaunchCover()        -> Promise  release the launch cover over the live app
 *   DrasalorBundle.resetToBuiltIn()            -> Promise<bool>  reset the bundle store
 *
 * Constants: { nativeAbi, activeJsRev, pendingJsRev, binaryVersion, launchCoverSpinning, loadedJsRev? }
 *
 * The bridge only *stages*. `reloadNow` brings up the cover, then calls
 * [com.facebook.react.ReactHost.reload] to build a new instance on the staged rev.
 */
class DrasalorBundleModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "DrasalorBundle"
    private const val TAG = "DrasalorBundle"
  }

  /**
   * SupervisorJob keeps one failed launch from cancelling the others. IO suits the disk and
   * network work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun getName(): String = NAME

  override fun getConstants(): MutableMap<String, Any?> {
    val state = BundleStore.read(ctx)
    return hashMapOf<String, Any?>(
        "nativeAbi" to BundleStore.nativeAbi(),
        "activeJsRev" to state.activeRev,
        "pendingJsRev" to state.pendingRev,
        "binaryVersion" to (runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""),
        // Whether the launch cover is spinning.
        "launchCoverSpinning" to LaunchCover.spinning,
    ).also { c ->
      // Only present when the rev this process started on is known.
      BundleStore.startedOnRev?.let { c["loadedJsRev"] = it }
    }
  }

  /** Reload into the staged bundle. Resolves `false` when the reload is refused (nothing suitable
   *  staged, no activity to cover, or no ReactHost). */
  @ReactMethod
  fun reloadNow(scheme: String, promise: Promise) {
    reloadInPlace(scheme, spinner = null, caller = "JS") { promise.resolve(it) }
  }

  /** [reloadNow] with the launch cover showing a spinner in the given accent. */
  @ReactMethod
  fun reloadNowSpinning(scheme: String, accent: String, promise: Promise) {
    reloadInPlace(scheme, spinner = accent, caller = "JS") { promise.resolve(it) }
  }

  /** The one in-place reload. [answer] fires exactly once, on the main thread: `true` once the reload
   *  is committed (just before the cover goes up), `false` when it is refused. */
  private fun reloadInPlace(
      scheme: String, spinner: String?, caller: String, answer: (Boolean) -> Unit) {
    // Everything below touches the Activity, which only the UI thread may.
    UiThreadUtil.runOnUiThread {
      val startedOnRev = BundleStore.startedOnRev
      val state = BundleStore.read(ctx)
      // Which staged rev refuses is `ReloadGate`'s call alone.
      ReloadGate.refusal(startedOnRev, state.pendingRev, BundleStore.onDisk(ctx, state.pendingRev))?.let {
        Log.i(TAG, "reload ($caller) refused: $it")
        answer(false)
        return@runOnUiThread
      }
      val activity = ctx.currentActivity
      // Without an activity in front there is nothing to put the cover over.
      if (activity == null) {
        Log.i(TAG, "reload ($caller) refused: no activity in front to cover")
        answer(false)
        return@runOnUiThread
      }
      // Without a ReactHost there is no reload path: refuse and leave the rev staged.
      val host = (ctx.applicationContext as? ReactApplication)?.reactHost
      if (host == null) {
        Log.w(TAG, "reload ($caller) refused: no ReactHost — still on js_rev $startedOnRev, " +
            "js_rev ${state.pendingRev} stays staged")
        answer(false)
        return@runOnUiThread
      }
      // Answered before the cover goes up and before host.reload replaces the running instance, so
      // the JS caller hears back from the instance that asked.
      answer(true)
      Log.i(TAG, "reload ($caller): putting staged js_rev ${state.pendingRev} in place of js_rev $startedOnRev " +
          "($scheme cover${if (spinner != null) ", spinner $spinner" else ""})")
      // A focused text field keeps the keyboard up across the rebuild. Close it first so the reload
      // is the only thing left on screen.
      (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
          ?.let { imm ->
            (activity.currentFocus?.windowToken ?: activity.window?.decorView?.windowToken)?.let { token ->
              imm.hideSoftInputFromWindow(token, 0)
            }
          }
      // Runs after the keyboard is hidden, since the focused view's window token is used for that.
      activity.currentFocus?.clearFocus()
      LaunchCover.show(activity, scheme, spinner)
      host.reload("ota")
    }
  }

  @ReactMethod
  fun stage(url: String, token: String, sha256: String, jsRev: Double, promise: Promise) {
    // JS numbers arrive as Double, and toLong truncates, so 0.9 becomes 0 and is rejected below.
    val rev = jsRev.toLong()
    if (rev <= 0) { promise.reject("bad_rev", "js_rev must be positive"); return }
    scope.launch {
      try {
        val file = File(BundleStore.root(ctx), "staging-$rev.bundle")
        // A leftover staging file for the same rev counts as a partial download. Its length is
        // used here only for the log line; the file itself goes to Downloader as dest.
        val resume = if (file.isFile) file.length() else 0L
        Log.i(TAG, "downloading js_rev $rev" + (if (resume > 0) " (resuming at $resume bytes)" else ""))
        // Starts at -1 so the first callback, at 0%, is logged.
        var lastQuarter = -1L
        // Only log quarter boundaries so the log reads as progress rather than noise.
        Downloader.fetch(
            url, headers = mapOf("Authorization" to "Bearer $token"), out = file, expectSha256 = sha256,
            onProgress = { got, total ->
              if (total > 0) {
                // Integer division gives 0 to 4, e.g. got 3000 of total 10000 gives 12000 / 10000
                // = 1, logged as 25%. It reaches 4 only at got == total. The total > 0 guard skips
                // sizes that are unknown or zero, which would otherwise divide by zero.
                val quarter = got * 4 / total
                if (quarter != lastQuarter) {
                  lastQuarter = quarter
                  Log.i(TAG, "js_rev $rev: ${quarter * 25}% ($got of $total bytes)")
                }
              }
            }) { false }
        // Verify the signature before installing; a file that fails verification is deleted.
        try {
          val state = BundleStore.read(ctx)
          val binaryId = runCatching { BundleStore.binaryId(ctx) }.getOrDefault("")
          // The stored active rev counts only when the store belongs to this binary; otherwise 0
          // is passed. If binaryId throws, "" is compared instead.
          OtaSignature.verify(
              file = file, platform = "android", abi = BundleStore.nativeAbi(), jsRev = rev,
              activeRev = if (state.binary == binaryId) state.activeRev else 0,
              binaryVersion = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "")
        } catch (e: Throwable) {
          // A file that fails verification is removed, so a later stage of the same rev starts
          // from zero rather than resuming it.
          file.delete()
          throw e
        }
        // Installed only after the signature check passed, and the promise resolves only after
        // install returns.
        BundleStore.install(ctx, file, rev)
        promise.resolve(true)
      } catch (e: Throwable) {
        // Log the message only, not a stack trace.
        Log.w(TAG, "js_rev $rev not staged: ${e.message ?: e}")
        promise.reject("stage_failed", e.message ?: e.toString(), e)
      }
    }
  }

  @ReactMethod
  fun markBootOk(promise: Promise) {
    scope.launch {
      // Resolves true only once confirm returns without throwing.
      try { BundleStore.confirm(ctx); promise.resolve(true) }
      catch (e: Throwable) { promise.reject("confirm_failed", e.message ?: e.toString(), e) }
    }
  }

  /** Releases the launch cover over the live tree. */
  @ReactMethod
  fun releaseLaunchCover(promise: Promise) {
    // The launch cover is only touched on the UI thread.
    UiThreadUtil.runOnUiThread { promise.resolve(LaunchCover.release()) }
  }

  @ReactMethod
  fun pendingExitReports(promise: Promise) {
    scope.launch {
      try { promise.resolve(ExitReports.read(ctx)) }
      catch (e: Throwable) { promise.reject("exit_reports_failed", e.message ?: e.toString(), e) }
    }
  }

  @ReactMethod
  fun resetToBuiltIn(promise: Promise) {
    scope.launch {
      try { BundleStore.reset(ctx); promise.resolve(true) }
      catch (e: Throwable) { promise.reject("reset_failed", e.message ?: e.toString(), e) }
    }
  }
}
