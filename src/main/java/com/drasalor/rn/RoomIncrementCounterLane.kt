/*
 * Runnable that increments a named counter in an open room by an amount from JavaScript and
 * resolves with the result.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomIncrementCounterLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
    private val key: String,
    private val by: Double,
) : Runnable {
    override fun run() {
        try {
            // Kotlin's toLong truncates toward zero, so by = 2.9 adds 2, by = -1.5 adds -1 and NaN
            // adds 0.
            promise.resolve(module.room(id).incrementCounter(key, by.toLong()))
        } catch (e: Exception) {
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
