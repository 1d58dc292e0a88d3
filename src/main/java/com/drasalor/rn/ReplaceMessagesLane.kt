/*
 * Runnable that replaces the messages of one conversation in a core with a JSON string, then
 * resolves null or rejects.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class ReplaceMessagesLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val handle: Int,
    private val conv: String,
    private val json: String,
) : Runnable {
    override fun run() {
        try {
            // The core is found by its handle, and the conv and json strings pass through
            // unchanged.
            module.core(handle).replaceMessagesJson(conv, json)
            promise.resolve(null)
        } catch (e: Exception) {
            // The tag serves as both the rejection code and the fallback message.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
