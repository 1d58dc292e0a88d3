/*
 * Runnable that writes a JSON-encoded value under a key in an open room and resolves with whatever
 * put returns.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomPutLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
    private val key: String,
    private val jsonValue: String,
) : Runnable {
    override fun run() {
        try {
            // jsonValue goes to put as a string, and this code does not parse it.
            promise.resolve(module.room(id).put(key, jsonValue))
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
