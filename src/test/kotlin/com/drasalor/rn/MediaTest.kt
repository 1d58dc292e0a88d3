/*
 * Exercises DrasalorMedia.copyImage against the real module without an activity. Sources given as
 * data URIs, file URIs, HTTP URLs from a BackendStandIn server, and the module's own earlier
 * clipboard URI all end up on the clipboard as new content URIs. Those URIs are read back and
 * decoded as a PNG. An unsupported scheme or undecodable bytes reject with "clipboard", and a copy
 * call also sweeps cached clipboard files older than a day.
 */
package com.drasalor.rn

import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.drasalor.backend.BackendStandIn
import com.facebook.react.ReactApplication
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class MediaTest {
  // Real decoding needs native graphics; the app starts without MainActivity, whose held launch
  // screen keeps native rendering busy.
  private val ctx = RuntimeEnvironment.getApplication()
  /**
   * Starting the host directly makes nativeModules available without MainActivity.
   */
  private val media = (ctx as ReactApplication).reactHost.run { start(); nativeModules["DrasalorMedia"] as DrasalorMediaModule }
  /**
   * A 3×2 PNG encoded once serves as input everywhere; width 3 is checked after each round trip.
   */
  private val png = ByteArrayOutputStream().also {
    Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()

  private fun copy(source: String) = js { media.copyImage(source, it) }

  @Test
  fun dataFileHttpAndContentImagesGoOnTheClipboardAsPng() {
    val backend = BackendStandIn().start().apply { serve("/p.png", png) }
    val file = File(ctx.cacheDir, "in.png").apply { writeBytes(png) }
    val clip = ctx.getSystemService(ClipboardManager::class.java)!!
    var last: Uri? = null
    // The null entry re-copies the previous result, so a content URI from the module itself is
    // also a valid source.
    for (source in listOf("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP),
        Uri.fromFile(file).toString(), "${backend.base}/p.png", null)) {
      copy(source ?: last.toString()).await()
      val uri = clip.primaryClip!!.getItemAt(0).uri
      // Every copy must yield a fresh URI under the module's clipboard path.
      assertTrue("$uri", uri != last && uri.toString().startsWith("content://com.drasalor.rn.media/clipboard/"))
      val bytes = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
      // The stored bytes must begin with the same four bytes as an encoded PNG and decode back to
      // width 3.
      assertArrayEquals(byteArrayOf(-119, 80, 78, 71), bytes.copyOf(4))
      assertEquals(3, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)
      last = uri
    }
    backend.stop()
  }

  @Test
  fun otherSchemesAndBadBytesRejectAndDayOldFilesAreSwept() {
    val dir = File(ctx.cacheDir, "clipboard-images").apply { mkdirs() }
    val now = System.currentTimeMillis()
    // One file is 25 h old and one 23 h, on either side of a one-day cutoff.
    val old = File(dir, "old.png").apply { writeBytes(png); setLastModified(now - 25 * 3600_000L) }
    val recent = File(dir, "recent.png").apply { writeBytes(png); setLastModified(now - 23 * 3600_000L) }
    assertEquals("clipboard", copy("ftp://127.0.0.1/p.png").rejection())
    // The base64 decodes to bytes that are not an image, so the copy rejects.
    assertEquals("clipboard", copy("data:image/png;base64,AAAAAAAA").rejection())
    // The sweep ran even though both copies rejected.
    assertFalse(old.exists())
    assertTrue(recent.exists())
  }
}
