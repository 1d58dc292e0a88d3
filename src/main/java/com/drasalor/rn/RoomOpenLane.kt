/*
 * Runnable that opens a room, optionally from a base64 snapshot, stores it under a fresh id and
 * resolves that id.
 */
package com.drasalor.rn

import android.util.Base64
import com.facebook.react.bridge.Promise
import uniffi.drasalor_core.Room

internal class RoomOpenLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val snapshotB64: String?,
    private val module: DrasalorCoreModule,
    private val actorHex: String,
) : Runnable {
    override fun run() {
        try {
            // If snapshotB64 is null, Room.open gets a null snapshot. A bad base64 string throws
            // here, before an id is taken.
            val snap = snapshotB64?.let { Base64.decode(it, Base64.NO_WRAP) }
            // getAndIncrement returns the current counter value and advances it, so each
            // successful open gets a distinct id.
            val id = module.nextId.getAndIncrement()
            // If Room.open throws, the id is used up but nothing is stored under it.
            module.rooms[id] = Room.open(snap, actorHex)
            promise.resolve(id)
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
