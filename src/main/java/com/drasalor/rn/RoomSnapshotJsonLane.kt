/*
 * Runnable that resolves the promise with the JSON text that an open room's snapshotJson produces.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomSnapshotJsonLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
) : Runnable {
    override fun run() {
        try {
            // The room is looked up by id at run time, so a room closed earlier makes this call
            // reject.
            promise.resolve(module.room(id).snapshotJson())
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
