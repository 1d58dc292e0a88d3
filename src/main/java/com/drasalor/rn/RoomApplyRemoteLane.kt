/*
 * Runnable that applies a base64-encoded remote change to an open room and resolves with whatever
 * applyRemote returns.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class RoomApplyRemoteLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val id: Int,
    private val changeB64: String,
) : Runnable {
    override fun run() {
        try {
            // The change string is passed to applyRemote as it is, with no decoding here.
            promise.resolve(module.room(id).applyRemote(changeB64))
        } catch (e: Exception) {
            // A failure in room lookup or apply rejects the promise.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
