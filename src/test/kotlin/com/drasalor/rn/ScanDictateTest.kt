/*
 * Checks two native modules in a started app. DrasalorScan.access answers "none" when the device
 * has no camera, "granted" when the camera permission is held, and "ask" otherwise.
 * DrasalorDictate rejects without microphone permission. With permission it records through a
 * single AudioRecord at 16 kHz mono 16-bit and emits drasalorDictateFrame events carrying base64
 * PCM and a level. Frames stop once stop resolves.
 */
package com.drasalor.rn

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.util.Base64
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ScanDictateTest {
  private val app = startApp()
  /**
   * Permissions are granted and denied on the shadow application.
   */
  private val perms = shadowOf(app.get().application)

  @Test
  fun scanAccessIsNoneWithoutCameraGrantedWithPermissionElseAsk() {
    val scan = app.module<DrasalorScanModule>("DrasalorScan")
    val pm = shadowOf(app.get().packageManager)
    perms.grantPermissions(Manifest.permission.CAMERA)
    // Even with the permission granted, no camera feature means "none".
    pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
    assertEquals("none", js { scan.access(it) }.await())
    pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    assertEquals("granted", js { scan.access(it) }.await())
    perms.denyPermissions(Manifest.permission.CAMERA)
    assertEquals("ask", js { scan.access(it) }.await())
  }

  @Test
  fun dictationRejectsWithoutMicPermission() {
    assertEquals("permission", js { app.module<DrasalorDictateModule>("DrasalorDictate").start(it) }.rejection())
  }

  @Test
  fun dictationSends100msPcmFramesUntilStopped() {
    perms.grantPermissions(Manifest.permission.RECORD_AUDIO)
    val recorders = CopyOnWriteArrayList<AudioRecord>()
    // The microphone: real time, every sample at half scale (0x4000, little-endian).
    ShadowAudioRecord.setSourceProvider { rec ->
      recorders += rec
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
          // At 16000 samples of 2 bytes, 32 bytes take 1 ms, so each read sleeps as long as real
          // audio would take.
          Thread.sleep(size / 32L)
          // Even bytes 0 and odd bytes 0x40 make every little-endian sample 0x4000.
          for (i in off until off + size) b[i] = if ((i - off) % 2 == 0) 0 else 0x40
          return size
        }
      }
    }
    val frames = CopyOnWriteArrayList<Map<String, Any?>>()
    app.host.currentReactContext!!.addEventListener { name, data ->
      if (name == "drasalorDictateFrame") frames += (data as ReadableMap).toHashMap()
    }
    val dictate = app.module<DrasalorDictateModule>("DrasalorDictate")
    js { dictate.start(it) }.await()
    // A second start while already recording still resolves, and the test later expects only one
    // recorder.
    js { dictate.start(it) }.await()
    // 450 ms of 100 ms frames gives about four; the 2..5 range allows for timing.
    Thread.sleep(450)
    js { dictate.stop(it) }.await()
    val n = frames.size
    // No frame may arrive after stop has resolved.
    Thread.sleep(300)
    assertEquals(n, frames.size)
    assertTrue("$n frames", n in 2..5)
    val rec = recorders.distinct().single()
    assertEquals(listOf(16000, 1, AudioFormat.ENCODING_PCM_16BIT), listOf(rec.sampleRate, rec.channelCount, rec.audioFormat))
    // One frame is 100 ms: 1600 samples × 2 bytes = 3200 bytes.
    assertEquals(3200, Base64.decode(frames[0]["b64"] as String, 0).size)
    // A constant 0x4000 signal gives a level of 16384/32767, just over 0.5.
    assertEquals(0x4000 / 32767.0, frames[0]["level"] as Double, 1e-9)
  }
}
