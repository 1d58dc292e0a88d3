/*
 * Runnable that records the last channel for a conversation in a core, then resolves null or
 * rejects the promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class SetLastChannelLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val handle: Int,
    private val conv: String,
    private val channel: String?,
) : Runnable {
    override fun run() {
        try {
            // channel may be null, and setLastChannel receives that null as it is.
            module.core(handle).setLastChannel(conv, channel)
            promise.resolve(null)
        } catch (e: Exception) {
            // When errMsg yields nothing, the rejection message falls back to the tag.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
