/*
 * Runnable that replaces a core's conversations with a JSON string and settles the promise on
 * whichever thread runs it.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class ReplaceConversationsLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val handle: Int,
    private val json: String,
) : Runnable {
    override fun run() {
        try {
            // The handle selects the core through module.core.
            module.core(handle).replaceConversationsJson(json)
            promise.resolve(null)
        } catch (e: Exception) {
            // The error text comes from errModule, and the tag is the fallback message.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
