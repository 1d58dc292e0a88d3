/*
 * Builds a map holding the OS release, the device make and model, and an "exits" array taken from
 * ActivityManager's history of process exits. read passes each record through ExitReasons.name and
 * skips those it maps to null. Each kept record adds its time, reason, signal where relevant,
 * description, and trace. trace reads up to a fixed cap from the record's trace stream and
 * Base64-encodes it. Below Android 11 the array stays empty.
 */
package com.drasalor.rn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Reads the OS's record of recent process deaths (Android 11+) and builds a report map for React Native.
 */
object ExitReports {
    /**
     * Traces longer than 98304 bytes are cut to their first 98304 bytes.
     */
    private const val MAX_TRACE_BYTES = 96 * 1024

    fun read(ctx: Context): WritableMap {
        val map = Arguments.createMap()
        map.putString("os", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
        map.putString("device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())

        val exits = Arguments.createArray()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // pid 0 asks for records from every process of this package, up to 16 of them.
            val infos = am.getHistoricalProcessExitReasons(ctx.packageName, 0, 16)
            for (info in infos) {
                val reason = ExitReasons.name(info.reason) ?: continue
                val item = Arguments.createMap()
                // Millisecond timestamps are sent as doubles, which hold them exactly.
                item.putDouble("at", info.timestamp.toDouble())
                item.putString("reason", reason)
                if (info.reason == ApplicationExitInfo.REASON_CRASH_NATIVE || info.reason == ApplicationExitInfo.REASON_SIGNALED) {
                    // For signaled and native-crash exits, status is reported as the signal
                    // number.
                    item.putInt("signal", info.status)
                }
                info.description?.let { item.putString("description", it) }
                trace(info)?.let { item.putString("trace", it) }
                exits.pushMap(item)
            }
        }
        map.putArray("exits", exits)
        return map
    }

    private fun trace(info: ApplicationExitInfo): String? {
        val kind = info.reason
        val wantsTrace =
            kind == ApplicationExitInfo.REASON_ANR ||
            (kind == ApplicationExitInfo.REASON_CRASH_NATIVE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        if (!wantsTrace) return null
        // Any exception while opening or reading the stream yields null, so one bad record does
        // not fail the whole report.
        return runCatching {
            info.traceInputStream?.use { input ->
                val buf = ByteArray(MAX_TRACE_BYTES)
                var size = 0
                // read may return fewer bytes than asked for, so the loop keeps filling the buffer
                // until end of stream or the cap.
                while (size < buf.size) {
                    val n = input.read(buf, size, buf.size - size)
                    if (n < 0) break
                    size += n
                }
                // An empty stream adds no trace field; NO_WRAP keeps the encoded text on one line.
                if (size == 0) null else Base64.encodeToString(buf, 0, size, Base64.NO_WRAP)
            }
        }.getOrNull()
    }
}
