/*
 * Runnable that reads a named counter from an open room and resolves the promise with it as a
 * number.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomCounterValueLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
    private val key: String,
) : Runnable {
    override fun run() {
        try {
            promise.resolve(module.room(id).counterValue(key).toDouble())
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
