package com.drasalor.rn

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlin.math.max

/**
 * Microphone tap for dictation: captures 16 kHz / 16-bit / mono PCM and
 * emits each frame's bytes (base64) plus the frame's peak level to JS as
 * [EVENT] events.
 */
class DrasalorDictateModule(private val ctx: ReactApplicationContext) :
  ReactContextBaseJavaModule(ctx) {

  companion object {
    const val NAME = "DrasalorDictate"
    const val EVENT = "drasalorDictateFrame"
    private const val SAMPLE_RATE = 16000
    private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
    private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

    /** 100ms of int16 mono at 16 kHz. */
    private const val FRAME_BYTES = 3200
  }

  private var recorder: AudioRecord? = null
  private var worker: Thread? = null
  @Volatile private var capturing = false

  override fun getName() = NAME

  // Listener bookkeeping for the JS event emitter; nothing to track here.
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}

  @ReactMethod
  fun start(promise: Promise) {
    // A second start while capturing resolves at once, without opening another recorder.
    if (capturing) {
      promise.resolve(null)
      return
    }
    val granted = ContextCompat.checkSelfPermission(
      ctx, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
    if (!granted) {
      // The system asks, not us -- we can only report the answer.
      promise.reject("permission", "RECORD_AUDIO not granted")
      return
    }
    // A non-positive value is an error result, so the format cannot be recorded here.
    val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
    if (min <= 0) {
      promise.reject("unsupported", "16 kHz mono PCM16 unavailable on this device")
      return
    }
    // At least four frames of buffer.
    val rec = try {
      // Buffer size is the larger of the device minimum and 4 × 3200 = 12800 bytes, about 400 ms
      // of audio.
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE, CHANNEL, ENCODING, max(min, FRAME_BYTES * 4)
      )
    } catch (t: Throwable) {
      promise.reject("mic", t.message ?: "cannot open microphone", t)
      return
    }
    // The constructor can return an uninitialised recorder instead of throwing. It is released
    // here so the mic is not held.
    if (rec.state != AudioRecord.STATE_INITIALIZED) {
      rec.release()
      promise.reject("mic", "microphone did not initialise")
      return
    }
    rec.startRecording()
    // startRecording can leave the recorder stopped, for example when another client holds the
    // mic.
    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
      rec.release()
      promise.reject("mic", "microphone busy")
      return
    }
    // A recorder whose pump ended on a device error is let go before it is replaced.
    recorder?.release()
    recorder = rec
    capturing = true
    // Runs as a daemon so the pump thread never keeps the process alive.
    worker = thread(name = "drasalor-dictate", isDaemon = true) { pump(rec) }
    promise.resolve(null)
  }

  @ReactMethod
  fun stop(promise: Promise) {
    capturing = false
    // Waits at most 500 ms for the pump loop to see `capturing` go false.
    worker?.join(500)
    worker = null
    recorder?.let {
      // stop() throws IllegalStateException on a recorder that is not recording. Release still has
      // to run.
      try { it.stop() } catch (_: IllegalStateException) {}
      it.release()
    }
    recorder = null
    promise.resolve(null)
  }

  override fun invalidate() {
    capturing = false
    worker?.join(500)
    recorder?.let {
      try { it.stop() } catch (_: IllegalStateException) {}
      it.release()
    }
    recorder = null
    super.invalidate()
  }

  private fun pump(rec: AudioRecord) {
    val buf = ByteArray(FRAME_BYTES)
    while (capturing) {
      // Accumulate exactly one frame before emitting.
      var off = 0
      while (off < FRAME_BYTES && capturing) {
        val n = rec.read(buf, off, FRAME_BYTES - off)
        // Device error or stop(). After an error capturing drops, so a later start opens a fresh
        // recorder; once stop() has let this recorder go, the flag is no longer this pump's.
        if (n <= 0) { if (recorder === rec) capturing = false; return }
        off += n
      }
      // Reached when `capturing` dropped mid-frame. The partial frame is discarded, never emitted.
      if (off < FRAME_BYTES) return
      emit(buf, off)
    }
  }

  /** Peak absolute level of the int16 little-endian samples in
   *  `buf[0, len)`, normalised to 0..1. */
  private fun peakOf(buf: ByteArray, len: Int): Double {
    var peak = 0
    var i = 0
    // With an odd `len`, the trailing byte is skipped.
    while (i + 1 < len) {
      // Little-endian: the low byte is masked to 0..255 and the high byte shifted up. For example,
      // 0x00 followed by 0x80 gives -32768 after toShort.
      val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)
      // -32768 is clamped to 32767, so the level never exceeds 1.0.
      val v = if (s.toShort().toInt() == Short.MIN_VALUE.toInt()) 32767
        else abs(s.toShort().toInt())
      if (v > peak) peak = v
      i += 2
    }
    return peak / 32767.0
  }

  private fun emit(buf: ByteArray, len: Int) {
    // Frames captured while no React instance is active are dropped.
    if (!ctx.hasActiveReactInstance()) return
    val payload: WritableMap = Arguments.createMap().apply {
      putString("b64", Base64.encodeToString(buf, 0, len, Base64.NO_WRAP))
      // Metering only; `b64` carries the bytes exactly as captured.
      putDouble("level", peakOf(buf, len))
    }
    try {
      ctx.getJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
      ).emit(EVENT, payload)
    } catch (_: Throwable) {
      // JS gone mid-frame; the frame is dropped.
    }
  }
}
