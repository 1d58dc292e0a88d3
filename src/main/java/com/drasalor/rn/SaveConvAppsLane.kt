/*
 * Runnable that saves the apps of one conversation in a core as a JSON string, resolving null or
 * rejecting with the error.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class SaveConvAppsLane(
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
            // The conversation id and JSON are forwarded as they are to the core chosen by handle.
            module.core(handle).saveConvAppsJson(conv, json)
            promise.resolve(null)
        } catch (e: Exception) {
            // The rejection uses the tag as its code and as its fallback text.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
