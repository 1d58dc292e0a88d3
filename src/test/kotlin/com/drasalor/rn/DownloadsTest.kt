/*
 * Robolectric tests of DrasalorDownloads against BackendStandIn, MediaStoreStandIn and shadowed
 * package manager state. Downloads are staged in filesDir/downloads/<id>. The media and file kinds
 * are then published to the media store, while the apk kind stays staged. Progress and installer
 * results reach JS as events, which the tests collect in events. The helpers at the top supply
 * what Robolectric can't provide: JS option maps, signing certificates, parsed APK archives and
 * the installer's status broadcast.
 */
package com.drasalor.rn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.MediaColumns
import android.provider.Settings
import android.view.View
import android.view.ViewGroup.LayoutParams
import com.drasalor.backend.BackendStandIn
import com.drasalor.host.MediaStoreStandIn
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSigningInfo

/** JS's options object. */
class Js(vararg o: Pair<String, Any?>) : ReadableMap() { init { values.putAll(o) } }

/**
 * Lowercase hex SHA-256, the form the module reports.
 */
fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

/**
 * A SigningInfo holding one signature whose bytes are the single byte cert, so its digest is
 * sha(byteArrayOf(cert)).
 */
private fun signing(cert: Int) = Shadow.newInstanceOf(SigningInfo::class.java)
  .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(byteArrayOf(cert.toByte())))) }

/** The installed app signed by [cert]. */
fun signSelf(ctx: Context, cert: Int) { shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).signingInfo = signing(cert) }

/** What the OS's parse of [apk] gives: Robolectric can't read an APK's signing certificates, so the test says it. */
fun archive(ctx: Context, apk: File, pkg: String, code: Long, cert: Int) = shadowOf(ctx.packageManager)
  .setPackageArchiveInfo(apk.path, PackageInfo().apply {
    packageName = pkg; versionName = "v$code"; longVersionCode = code; signingInfo = signing(cert)
    applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = "L$pkg" }
  })

/** The installer's status for a session, as the OS fills it into the committed status intent. */
fun installStatus(ctx: Context, s: Int, msg: String?, extra: Intent? = null) = ctx.sendBroadcast(
  Intent("com.drasalor.rn.INSTALL_STATUS").setPackage(ctx.packageName).putExtra(PackageInstaller.EXTRA_STATUS, s)
    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg).putExtra(Intent.EXTRA_INTENT, extra))

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
  private val app = startApp()
  private val ctx = app.get().applicationContext
  private val m = app.module<DrasalorDownloadsModule>("DrasalorDownloads")
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val backend = BackendStandIn().start()
  // 3,000,000 bytes of a repeating pattern, enough for a download to report more than two progress
  // events.
  private val body = ByteArray(3_000_000) { (it * 31 / 7).toByte() }
  private val url = "${backend.base}/f.bin"

  init {
    Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
    app.host.currentReactContext!!.addEventListener { n, d -> events += n to (d as ReadableMap).toHashMap() }
    backend.serve("/f.bin", body)
  }

  @After fun stop() = backend.stop()

  private fun start(id: String, vararg o: Pair<String, Any?>) = js { m.start(id, Js("url" to url, *o), it) }
  private fun res(v: Any?) = (v as ReadableMap).toHashMap()
  private fun read(uri: Any?) = ctx.contentResolver.openInputStream(Uri.parse(uri as String))!!.use { it.readBytes() }
  private fun column(uri: Any?, c: String) = ctx.contentResolver.query(Uri.parse(uri as String), arrayOf(c), null, null, null)!!
    .use { it.moveToFirst(); it.getString(0) }
  private fun staged(id: String) = File(ctx.filesDir, "downloads/$id")
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun startSendsHeadersVerifiesReportsProgressAndPublishesByKind() {
    // Each row gives the kind, the MIME type, the expected relative path and the expected media
    // collection.
    for ((kind, mime, dir, c) in listOf(listOf("media", "image/png", "Pictures/Drasalor", "images"),
        listOf("media", "video/mp4", "Movies/Drasalor", "video"), listOf("file", "image/png", "Download/Drasalor", "downloads"))) {
      events.clear()
      // The filename carries a ../a/ prefix and the hash is uppercase; the module keeps only
      // x.png, still accepts the hash and reports it in lowercase.
      val r = res(start(c, "kind" to kind, "filename" to "../a/x.png", "mime" to mime,
        "sha256" to sha(body).uppercase(), "headers" to Js("X-Token" to "t1")).await())
      // A published download has no staged path left.
      assertEquals(listOf(null, body.size.toDouble(), sha(body)), listOf(r["path"], r["bytes"], r["sha256"]))
      assertTrue("${r["uri"]}", (r["uri"] as String).startsWith("content://media/external_primary/$c/"))
      assertTrue(read(r["uri"]).contentEquals(body))
      // IS_PENDING 0 means the entry was finished and is visible.
      assertEquals(listOf(dir, "x.png", mime, "0"), listOf(MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME,
        MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING).map { column(r["uri"], it) })
      assertEquals("t1", backend.requests.last().headers["x-token"])
      val progress = events.filter { it.first == "DrasalorDownloadProgress" }.map { it.second }
      // The first progress event reports 0 bytes read out of the full length, and the last one
      // reports the whole length.
      assertEquals(mapOf("id" to c, "read" to 0.0, "total" to body.size.toDouble()), progress.first())
      assertTrue(progress.size > 2 && progress.last()["read"] == body.size.toDouble())
    }
    // Every staged file was removed once its copy had been published.
    assertFalse(File(ctx.filesDir, "downloads").listFiles()!!.any())
  }

  @Test
  fun shaMismatchBadIdAndNoUrlReject() {
    // A hash mismatch rejects with download and deletes the staged file; an id containing .. or a
    // missing url rejects with start.
    assertEquals("download", start("bad", "sha256" to "00".repeat(32)).rejection())
    assertFalse(staged("bad").exists())
    assertEquals("start", start("../x").rejection())
    assertEquals("start", js { m.start("ok", Js(), it) }.rejection())
  }

  @Test
  fun cancelKeepsThePartialFileAndAStartAgainResumesItWithRange() {
    var once = true // JS cancels once bytes have come in
    // Cancels on the first progress event with data, so the download stops part-way.
    app.host.currentReactContext!!.addEventListener { _, d ->
      if (once && (res(d)["read"] as Double) > 0) { once = false; m.cancel("c", JsPromise()) }
    }
    // An apk download stays staged, so the partial file is left behind for a resume.
    assertEquals("cancelled", start("c", "kind" to "apk").rejection())
    val partial = js { m.partialBytes("c", it) }.await() as Double
    // partialBytes reports the staged file's length, which lies strictly between 0 and the full
    // size.
    assertTrue("$partial", partial > 0 && partial < body.size && partial == staged("c").length().toDouble())
    val r = res(start("c", "kind" to "apk", "sha256" to sha(body)).await())
    // The restart asks only for the rest, using an open-ended Range from the partial length, and
    // the joined file matches the full hash.
    assertEquals("bytes=${partial.toLong()}-", backend.requests.last().headers["range"])
    // An apk result gives the staged path and no content URI.
    assertEquals(listOf(staged("c").path, null, sha(body)), listOf(r["path"], r["uri"], r["sha256"]))
    assertTrue(staged("c").readBytes().contentEquals(body))
  }

  @Test
  fun saveViewImageRendersALaidOutViewToAPngInTheGallery() {
    val a = app.get()
    // Adds a 200 by 100 view and a zero-size view, then idle lets the main looper lay them out.
    a.addContentView(View(a).apply { id = 4242; setBackgroundColor(Color.RED) }, LayoutParams(200, 100))
    a.addContentView(View(a).apply { id = 4243 }, LayoutParams(0, 0))
    idle()
    val r = res(js { m.saveViewImage(4242, 600.0, "shot.png", it) }.await())
    val png = read(r["uri"])
    val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
    // Rendering at width 600 scales the 200 by 100 view by 3, which keeps its 2:1 ratio.
    assertEquals(listOf(600, 300), listOf(bmp.width, bmp.height))
    assertEquals(listOf("Pictures/Drasalor", "image/png"), listOf(column(r["uri"], MediaColumns.RELATIVE_PATH),
      column(r["uri"], MediaColumns.MIME_TYPE)))
    // A view with no size, or an id with no view, rejects with render.
    assertEquals("render", js { m.saveViewImage(4243, 600.0, "x.png", it) }.rejection())
    assertEquals("render", js { m.saveViewImage(9999, 600.0, "x.png", it) }.rejection())
  }

  @Test
  fun removeAndOpenFileReachOnlyDrasalorsOwnFiles() {
    val pub = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Drasalor")
    // As on a device, the public folders sit in the external storage root that the provider maps.
    ShadowEnvironment.setExternalStorageDirectory(pub.parentFile!!.parentFile!!.toPath())
    val own = staged("s1").apply { parentFile!!.mkdirs(); writeText("s") }
    val public = File(pub, "a.pdf").apply { parentFile!!.mkdirs(); writeText("a") }
    val private = File(ctx.filesDir, "secret").apply { writeText("k") }
    // Drasalor2 shares pub's path as a string prefix but is a different folder, so it must be
    // refused just like the private file.
    val sibling = File(pub.path + "2", "b.pdf").apply { parentFile!!.mkdirs(); writeText("b") }
    fun open(path: String?) = js { m.openFile(null, path, "application/pdf", it) }
    // Each opened file starts one activity; the staged file maps to the provider's downloads path
    // and the published file to its published path.
    val started = listOf(own, public).map { open(it.path).await(); shadowOf(app.get().application).nextStartedActivity }
    assertEquals(listOf("content://com.drasalor.rn.media/downloads/s1", "content://com.drasalor.rn.media/published/a.pdf"), started.map { it.dataString })
    assertTrue(started.all { it.action == Intent.ACTION_VIEW && it.type == "application/pdf" &&
      it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 })
    // These are refused: files outside both folders, the prefix sibling, a path climbing out with
    // .., the folder itself, and null.
    for (p in listOf(private.path, sibling.path, "$pub/../../x", pub.path, null)) assertEquals("open", open(p).rejection())
    // remove refuses both a private path and an id containing .., and it deletes nothing when it
    // refuses.
    assertEquals("remove", js { m.remove("s9", null, private.path, it) }.rejection())
    assertEquals("remove", js { m.remove("../s1", null, null, it) }.rejection())
    assertTrue(private.exists() && own.exists())
    // Removing s1 with the published path deletes both its staged copy and the published file.
    js { m.remove("s1", null, public.path, it) }.await()
    assertFalse(own.exists() || public.exists())
  }

  @Test
  fun apkInfoAndInstallOfAStagedApkWithTheInstallersStatusAsEvents() {
    // Two staged files that hold only text; archive declares what the package manager would parse
    // from each one.
    val apk = staged("a1").apply { parentFile!!.mkdirs(); writeText("apk") }
    val other = staged("a2").apply { writeText("apk") }
    // The installed app and the first archive share certificate 1, which makes a1 an update of the
    // app itself.
    signSelf(ctx, 1)
    archive(ctx, apk, ctx.packageName, 2, 1)
    archive(ctx, other, "org.example", 5, 1)
    val keys = listOf("packageName", "versionName", "versionCode", "label", "signature", "isSelf",
      "installedVersionName", "installedVersionCode", "replacesInstalled")
    // signature is the SHA-256 of the certificate bytes; the installed app reports version 1.0
    // with code 1, and the archive replaces it.
    assertEquals(listOf(ctx.packageName, "v2", 2.0, "L${ctx.packageName}", sha(byteArrayOf(1)), true, "1.0", 1.0, true),
      res(js { m.apkInfo(apk.path, it) }.await()).let { r -> keys.map { r[it] } })
    // A package that is not installed has no installed version and replaces nothing.
    assertEquals(listOf(false, null, null), res(js { m.apkInfo(other.path, it) }.await())
      .let { listOf(it["isSelf"], it["installedVersionCode"], it["replacesInstalled"]) })
    // A staged file that does not exist rejects.
    assertEquals("apkInfo", js { m.apkInfo(staged("a3").path, it) }.rejection())

    // canInstall follows the package manager's permission to request package installs.
    assertEquals(false, js { m.canInstall(it) }.await())
    shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
    assertEquals(true, js { m.canInstall(it) }.await())
    js { m.openInstallSettings(it) }.await()
    val settings = shadowOf(app.get().application).nextStartedActivity
    // Settings opens on this app's own unknown-sources page.
    assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:com.drasalor.rn"), listOf(settings.action, settings.dataString))

    // An APK outside the downloads folder rejects before any installer session is created.
    assertEquals("install", js { m.install(File(ctx.filesDir, "x.apk").apply { writeText("apk") }.path, it) }.rejection())
    assertTrue(ctx.packageManager.packageInstaller.allSessions.isEmpty())
    js { m.install(apk.path, it) }.await()
    idle() // Robolectric's session sends the committed status intent bare, without the OS's extras.
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    // The test sends the statuses the OS would send: first a request for user confirmation
    // carrying the confirm intent, then success.
    installStatus(ctx, PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm)
    installStatus(ctx, PackageInstaller.STATUS_SUCCESS, "INSTALL_SUCCEEDED")
    idle()
    // Events keep PackageInstaller's status values: the bare intent shows as 1 (STATUS_FAILURE),
    // pending user action as -1, and success as 0 with its message.
    assertEquals(listOf(mapOf("status" to 1, "message" to null), mapOf("status" to -1, "message" to null),
      mapOf("status" to 0, "message" to "INSTALL_SUCCEEDED")),
      events.filter { it.first == "DrasalorDownloadInstallResult" }.map { it.second })
    // The pending-user-action status launches the confirm intent.
    assertEquals(confirm.action, shadowOf(app.get().application).nextStartedActivity.action)
  }
}
