/*
 * Exercises how MainActivity hands shared content to JS. SenderProvider plays the sending app
 * under authority "sender", share() builds the send intent, and each test launches or re-delivers
 * intents, then drains DrasalorShareInboxModule's take until it yields null. Shares must come out
 * one per take, in the order they arrived. Streams must be readable as local files, and refused
 * ones are only counted as skipped.
 */
package com.drasalor.rn

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The sharing app's provider: display name from ?name=, content is the last path segment. */
class SenderProvider : ContentProvider() {
  override fun onCreate() = true
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
    MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf(uri.getQueryParameter("name"))) }
  override fun getType(uri: Uri) = "text/plain"
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
    File.createTempFile("src", null).apply { writeText(uri.lastPathSegment!!) }, ParcelFileDescriptor.MODE_READ_ONLY)
  override fun insert(uri: Uri, v: ContentValues?) = null
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

/**
 * One stream gives ACTION_SEND with a single EXTRA_STREAM, and two or more give
 * ACTION_SEND_MULTIPLE with a list. No stream gives ACTION_SEND with no EXTRA_STREAM, and a null
 * text or subject is still put, as a null extra.
 */
fun share(text: String?, subject: String? = null, vararg streams: String) = Intent().apply {
  type = "*/*"
  putExtra(Intent.EXTRA_SUBJECT, subject)
  putExtra(Intent.EXTRA_TEXT, text)
  action = if (streams.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
  if (streams.size > 1) putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(streams.map(Uri::parse)))
  else streams.firstOrNull()?.let { putExtra(Intent.EXTRA_STREAM, Uri.parse(it)) }
}

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class ShareInboxTest {
  @Before fun sender() { Robolectric.buildContentProvider(SenderProvider::class.java).create("sender") }

  private fun launch(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

  /**
   * The value from the module's take is converted to a plain HashMap, and a null result stays
   * null.
   */
  private fun ActivityController<MainActivity>.take() = js { module<DrasalorShareInboxModule>("DrasalorShareInbox").take(it) }
    .await()?.let { (it as com.facebook.react.bridge.ReadableMap).toHashMap() }

  private fun files(share: Map<String, Any?>?) = share!!["files"] as List<Map<String, Any?>>

  @Test
  fun coldThenWarmSharesReachJsInArrivalOrder() {
    val app = launch(share(" Note ", "Note", "content://sender/hello?name=note.txt"))
    // The warm share arrives before anything is taken, so both must be queued rather than the
    // second replacing the first.
    app.newIntent(share("second"))
    val first = app.take()
    assertEquals("Note", first!!["text"])
    val file = files(first).single()
    assertEquals(listOf("note.txt", "text/plain", 5.0), listOf(file["name"], file["type"], file["size"]))
    // The reported uri must name a path on this device that holds the sender's bytes.
    assertEquals("hello", File(Uri.parse(file["uri"] as String).path!!).readText())
    assertEquals("second", app.take()!!["text"])
    assertNull(app.take())
  }

  @Test
  fun noReplayFromHistoryOrRecreationOwnAuthorityRefusedNamesMadeSafe() {
    // The app's own FileProvider would serve this file.
    File(RuntimeEnvironment.getApplication().cacheDir, "clipboard-images/y.png").apply { parentFile!!.mkdirs(); writeText("y") }
    val app = launch(share(null, null, "content://sender/x?name=..%2F..%5C..%07.x",
      "content://com.drasalor.rn.media/clipboard/y.png", "file:///etc/hosts"))
    // Recreating the activity must not queue the launch share a second time.
    app.recreate()
    // A launch marked as coming from history is ignored, so "old" never reaches the queue.
    launch(share("old").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
    val first = app.take()
    assertEquals(listOf("", 2), listOf(first!!["text"], first["skipped"]))
    assertEquals("x", files(first).single()["name"])
    assertNull(app.take())
  }
}
