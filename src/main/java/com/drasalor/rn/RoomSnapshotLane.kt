/*
 * Runnable that takes an open room's binary snapshot and resolves it as a base64 string for
 * JavaScript.
 */
package com.drasalor.rn

import android.util.Base64
import com.facebook.react.bridge.Promise

internal class RoomSnapshotLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
) : Runnable {
    override fun run() {
        try {
            // NO_WRAP gives one line with no line breaks, the same flag RoomOpenLane uses to
            // decode, so this output can be passed back to open.
            promise.resolve(Base64.encodeToString(module.room(id).snapshot(), Base64.NO_WRAP))
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
