package com.drasalor.rn

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.UIManagerHelper
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Drasalor's download engine for Android.
 *
 * Every transfer lands in app-private staging first and is published to
 * visible storage only once the fetch has completed. [cancel] flags a running
 * job; the transfer notices the flag and stops.
 */
class DrasalorDownloadsModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val jobs = ConcurrentHashMap<String, Job>()
  private val cancelled = ConcurrentHashMap<String, Boolean>()
  private var statusReceiver: android.content.BroadcastReceiver? = null

  override fun getName() = NAME

  private fun stagingRoot(): File = File(ctx.filesDir, "downloads")

  private fun staging(jobId: String): File {
    // The pattern allows only letters, digits, '_' and '-', 1 to 64 characters, so the file always
    // sits directly under the staging root. Any other id throws IllegalArgumentException.
    require(JOB_ID.matches(jobId)) { "bad job id" }
    return File(stagingRoot(), jobId)
  }

  // A name that still looks like a path is reduced to its last segment so
  // nothing can resolve outside the destination folder.
  private fun plainName(name: String, fallback: String): String =
    name.substringAfterLast('/').substringAfterLast('\\').trim()
      .takeIf { it.isNotEmpty() && it != "." && it != ".." }
      ?: fallback

  // -- transfer ---------------------------------------------------------

  @ReactMethod
  fun start(jobId: String, options: ReadableMap, promise: Promise) {
    val url = options.getString("url") ?: return promise.reject("start", "no url")
    val kind = options.getString("kind") ?: "file"
    // staging() is called before the try in the coroutine below, so a bad id must be rejected
    // here, where the promise can still settle.
    if (!JOB_ID.matches(jobId)) return promise.reject("start", "bad job id")

    // This falls back to the job id when the name is missing or reduces to empty, "." or "..".
    val filename = plainName(options.getString("filename").orEmpty(), jobId)
    val mime = options.getString("mime").orEmpty().ifBlank { "application/octet-stream" }
    val expected = options.getString("sha256")
    val headers = buildMap<String, String> {
      options.getMap("headers")?.let { map ->
        val keys = map.keySetIterator()
        while (keys.hasNextKey()) {
          val key = keys.nextKey()
          map.getString(key)?.let { put(key, it) }
        }
      }
    }

    // Clears a flag left by an earlier run with the same id so the new transfer doesn't stop at
    // once. A cancel sent before this point is discarded.
    cancelled.remove(jobId)
    val job = scope.launch {
      val partial = staging(jobId)
      try {
        val result = Downloader.fetch(
          url = url,
          headers = headers,
          out = partial,
          expectSha256 = expected,
          onProgress = { read, total ->
            emit(PROGRESS_EVENT, Arguments.createMap().apply {
              putString("id", jobId)
              putDouble("read", read.toDouble())
              putDouble("total", total.toDouble())
            })
          },
          // invalidate() cancels the job; the transfer stops at either flag.
          isCancelled = { cancelled[jobId] == true || !isActive }
        )

        val landed = publish(kind, result.file, filename, mime)

        promise.resolve(Arguments.createMap().apply {
          putString("path", landed.path)
          putString("uri", landed.uri)
          putDouble("bytes", result.bytes.toDouble())
          putString("sha256", result.sha256)
        })
      } catch (e: Downloader.Cancelled) {
        promise.reject("cancelled", "cancelled")
      } catch (e: Exception) {
        promise.reject("download", e.message ?: "download failed", e)
      } finally {
        cancelled.remove(jobId)
        jobs.remove(jobId)
      }
    }
    // invalidate() cancels whatever is registered here.
    jobs[jobId] = job
  }

  @ReactMethod
  fun cancel(jobId: String, promise: Promise) {
    // The id isn't validated and no running job is required. The promise resolves true either way.
    cancelled[jobId] = true
    promise.resolve(true)
  }

  /** Bytes already staged for the job. */
  @ReactMethod
  fun partialBytes(jobId: String, promise: Promise) {
    // An invalid id reports 0 instead of letting staging() throw.
    if (!JOB_ID.matches(jobId)) return promise.resolve(0.0)
    val f = staging(jobId)
    promise.resolve(if (f.isFile) f.length().toDouble() else 0.0)
  }

  /**
   * Copies a staged file to visible storage and removes the staging copy.
   * APKs stay in app-private storage as the path [install] consumes.
   */
  private fun publish(kind: String, staged: File, filename: String, mime: String): Landed {
    // The APK stays in staging, which is the only place install() accepts.
    if (kind == "apk") return Landed(path = staged.absolutePath, uri = null)

    // Only kind "media" with an image/ or video/ mime reaches the gallery collections. Everything
    // else, including other media, goes to Downloads.
    val mediaType = when {
      kind == "media" && mime.startsWith("image/") -> "image"
      kind == "media" && mime.startsWith("video/") -> "video"
      else -> "file"
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val collection = when (mediaType) {
        "image" -> MediaStore.Images.Media.getContentUri("external_primary")
        "video" -> MediaStore.Video.Media.getContentUri("external_primary")
        else -> MediaStore.Downloads.getContentUri("external_primary")
      }
      val relativePath = when (mediaType) {
        "image" -> "${Environment.DIRECTORY_PICTURES}/Drasalor"
        "video" -> "${Environment.DIRECTORY_MOVIES}/Drasalor"
        else -> "${Environment.DIRECTORY_DOWNLOADS}/Drasalor"
      }
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        // While IS_PENDING is 1 the entry is hidden from other apps during the copy. It is cleared
        // below once the bytes are written.
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      val resolver = ctx.contentResolver
      val uri = resolver.insert(collection, values)
        ?: throw IllegalStateException("MediaStore refused the insert")
      try {
        resolver.openOutputStream(uri)?.use { out ->
          staged.inputStream().use { it.copyTo(out, 64 * 1024) }
        } ?: throw IllegalStateException("MediaStore gave no stream")
      } catch (e: Exception) {
        // A failed copy takes its hidden, incomplete entry with it.
        resolver.delete(uri, null, null)
        throw e
      }
      resolver.update(uri, ContentValues().apply {
        put(MediaStore.MediaColumns.IS_PENDING, 0)
      }, null, null)
      staged.delete()
      return Landed(path = null, uri = uri.toString())
    }

    val dir = File(
      Environment.getExternalStoragePublicDirectory(
        when (mediaType) {
          "image" -> Environment.DIRECTORY_PICTURES
          "video" -> Environment.DIRECTORY_MOVIES
          else -> Environment.DIRECTORY_DOWNLOADS
        }
      ),
      "Drasalor"
    ).apply { mkdirs() }
    // This avoids overwriting an existing file of the same name.
    val target = uniqueIn(dir, filename)
    staged.inputStream().use { input ->
      target.outputStream().use { out -> input.copyTo(out, 64 * 1024) }
    }
    staged.delete()
    // The scan makes the file visible to other apps. Its completion is not awaited.
    android.media.MediaScannerConnection.scanFile(
      ctx, arrayOf(target.absolutePath), arrayOf(mime), null
    )
    return Landed(path = target.absolutePath, uri = null)
  }

  private fun uniqueIn(dir: File, filename: String): File {
    val first = File(dir, filename)
    if (!first.exists()) return first
    // `dot > 0` treats a leading dot as part of the stem. For example, "report.pdf" becomes
    // "report (2).pdf", ".env" becomes ".env (2)", and "notes" becomes "notes (2)".
    val dot = filename.lastIndexOf('.')
    val stem = if (dot > 0) filename.substring(0, dot) else filename
    val ext = if (dot > 0) filename.substring(dot) else ""
    var n = 2
    while (true) {
      val candidate = File(dir, "$stem ($n)$ext")
      if (!candidate.exists()) return candidate
      n++
    }
  }

  /**
   * Renders a mounted view at the given width and saves the picture as a PNG.
   *
   * The view is drawn on the UI thread; encoding and publishing run in the
   * background.
   */
  @ReactMethod
  fun saveViewImage(reactTag: Int, width: Double, filename: String, promise: Promise) {
    UiThreadUtil.runOnUiThread {
      val bitmap = try {
        val view = UIManagerHelper.getUIManagerForReactTag(ctx, reactTag)
          ?.resolveView(reactTag)
          ?: throw IllegalStateException("no view $reactTag")
        // `!(width > 0)` also rejects NaN, which a plain `width <= 0` test would let through.
        if (view.width <= 0 || view.height <= 0 || !(width > 0)) {
          throw IllegalArgumentException("nothing laid out")
        }
        // For example, a view 200 px wide with width 600 gives scale 3 and a bitmap of 600 by
        // round(height × 3).
        val scale = (width / view.width).toFloat()
        val out = android.graphics.Bitmap.createBitmap(
          Math.round(view.width * scale),
          Math.round(view.height * scale),
          android.graphics.Bitmap.Config.ARGB_8888
        )
        val canvas = android.graphics.Canvas(out)
        // Scaling the canvas lets the view draw at its own size into the larger bitmap.
        canvas.scale(scale, scale)
        view.draw(canvas)
        out
      } catch (e: Exception) {
        promise.reject("render", e.message ?: "render failed", e)
        // Returning after the reject ensures no background save is launched.
        return@runOnUiThread
      }

      scope.launch {
        // Published exactly as a download is.
        val staged = File(File(ctx.cacheDir, "drawn"), "${UUID.randomUUID()}.png")
        try {
          staged.parentFile?.mkdirs()
          staged.outputStream().use { out ->
            if (!bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)) {
              throw IllegalStateException("the picture didn't encode")
            }
          }
          // This is the same reduction as plainName, with "drasalor.png" as the fallback.
          val name = filename.substringAfterLast('/').substringAfterLast('\\')
            .trim().takeIf { it.isNotEmpty() && it != "." && it != ".." }
            ?: "drasalor.png"
          val landed = publish("media", staged, name, "image/png")
          promise.resolve(Arguments.createMap().apply {
            putString("path", landed.path)
            putString("uri", landed.uri)
          })
        } catch (e: Exception) {
          promise.reject("save", e.message ?: "save failed", e)
        } finally {
          // The bitmap is no longer needed once encoded, so it is recycled on every outcome.
          bitmap.recycle()
          staged.delete()
        }
      }
    }
  }

  // -- files ------------------------------------------------------------

  @ReactMethod
  fun remove(jobId: String, uri: String?, path: String?, promise: Promise) {
    try {
      // An invalid id throws here, before anything else is deleted. Deleting a missing staging
      // file is not an error.
      staging(jobId).delete()
      when {
        // A uri takes precedence; when both are given, path is ignored.
        !uri.isNullOrBlank() -> ctx.contentResolver.delete(Uri.parse(uri), null, null)
        // Only our own files.
        !path.isNullOrBlank() -> ours(path).delete()
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("remove", e.message ?: "remove failed", e)
    }
  }

  /**
   * Our publication directories and our staging area: the only places open
   * and remove may reach by path.
   */
  private fun ours(path: String): File {
    val f = File(path)
    val roots = buildList<File> {
      add(stagingRoot())
      Environment.DIRECTORY_PICTURES.let { add(File(Environment.getExternalStoragePublicDirectory(it), "Drasalor")) }
      Environment.DIRECTORY_MOVIES.let { add(File(Environment.getExternalStoragePublicDirectory(it), "Drasalor")) }
      Environment.DIRECTORY_DOWNLOADS.let { add(File(Environment.getExternalStoragePublicDirectory(it), "Drasalor")) }
    }
    // A path outside every root throws IllegalArgumentException, which callers turn into a
    // rejection.
    require(roots.any { inside(f, it) }) { "not a Drasalor download" }
    return f
  }

  private fun inside(file: File, root: File): Boolean {
    val parent = root.canonicalPath
    val child = file.canonicalPath
    // The appended separator keeps a root like ".../Drasalor" from matching ".../Drasalor2/x" and
    // excludes the root itself. Canonical paths resolve ".." and symlinks before the comparison.
    return child.startsWith(parent + File.separator)
  }

  @ReactMethod
  fun openFile(uri: String?, path: String?, mime: String, promise: Promise) {
    try {
      val target = when {
        !uri.isNullOrBlank() -> Uri.parse(uri)
        !path.isNullOrBlank() -> {
          // Files in our private storage are invisible to other apps, and a plain
          // file URI may not leave the app (FileUriExposedException from API 24),
          // so our public directories go through our own provider too.
          val f = ours(path)
          // The authority must match a FileProvider declared under "<package>.media".
          FileProvider.getUriForFile(ctx, "${ctx.packageName}.media", f)
        }
        else -> throw IllegalStateException("nothing to open")
      }
      ctx.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(target, mime)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("open", e.message ?: "cannot open", e)
    }
  }

  // -- install ----------------------------------------------------------

  @ReactMethod
  fun apkInfo(path: String, promise: Promise) {
    try {
      val info = Installer.inspect(ctx, File(path))
      promise.resolve(Arguments.createMap().apply {
        putString("packageName", info["packageName"] as? String)
        putString("versionName", info["versionName"] as? String)
        (info["versionCode"] as? Double)?.let { putDouble("versionCode", it) }
        putString("label", info["label"] as? String)
        putString("signature", info["signature"] as? String)
        putBoolean("isSelf", (info["isSelf"] as? Boolean) ?: false)
        putString("installedVersionName", info["installedVersionName"] as? String)
        (info["installedVersionCode"] as? Double)
          ?.let { putDouble("installedVersionCode", it) }
        (info["replacesInstalled"] as? Boolean)
          ?.let { putBoolean("replacesInstalled", it) }
          ?: putNull("replacesInstalled")
      })
    } catch (e: Exception) {
      promise.reject("apkInfo", e.message ?: "cannot read APK", e)
    }
  }

  @ReactMethod
  fun canInstall(promise: Promise) = promise.resolve(Installer.canInstall(ctx))

  @ReactMethod
  fun openInstallSettings(promise: Promise) {
    try {
      promise.resolve(Installer.openInstallSettings(ctx))
    } catch (e: Exception) {
      promise.reject("openInstallSettings", e.message ?: "cannot open settings", e)
    }
  }

  /**
   * Installs a downloaded APK. The outcome is not known here: the package
   * installer reports it later to the status receiver, which emits it as
   * [RESULT_EVENT].
   */
  @ReactMethod
  fun install(path: String, promise: Promise) {
    scope.launch {
      try {
        val f = File(path)
        // Confines the path to our own staging area — without this the call
        // would offer any APK on the device to the system installer.
        require(inside(f, stagingRoot())) { throw SecurityException("not a Drasalor download") }
        // This is registered lazily before the first install so the later status has a receiver.
        ensureStatusReceiver()
        Installer.install(ctx, f, "drasalor-download")
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("install", e.message ?: "install failed", e)
      }
    }
  }

  // Installs run on IO threads; one at a time registers the single receiver.
  @Synchronized
  private fun ensureStatusReceiver() {
    if (statusReceiver != null) return
    statusReceiver = Installer.statusReceiver { status, message ->
      emit(RESULT_EVENT, Arguments.createMap().apply {
        putInt("status", status)
        putString("message", message)
      })
    }.also { Installer.registerStatus(ctx, it) }
  }

  private fun emit(event: String, map: WritableMap) {
    // Events are dropped while no React instance is active.
    if (!ctx.hasActiveReactInstance()) return
    ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(event, map)
  }

  /**
   * These no-ops satisfy the JS event emitter's listener bookkeeping.
   */
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Int) {}

  override fun invalidate() {
    // unregisterReceiver throws if the receiver is no longer registered; runCatching absorbs that.
    statusReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }
    statusReceiver = null
    jobs.values.forEach { it.cancel() }
    jobs.clear()
    super.invalidate()
  }

  private data class Landed(val path: String?, val uri: String?)

  companion object {
    const val NAME = "DrasalorDownloads"
    const val PROGRESS_EVENT = "DrasalorDownloadProgress"
    const val RESULT_EVENT = "DrasalorDownloadInstallResult"
    private val JOB_ID = Regex("^[A-Za-z0-9_-]{1,64}$")
  }
}
