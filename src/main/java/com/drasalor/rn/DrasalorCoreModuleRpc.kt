/*
 * Forwards one RPC call to the native core's rpc function and settles the React Native promise
 * with its result or an error.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise
import uniffi.drasalor_core.rpc

internal suspend inline fun DrasalorCoreModule.runRpc(
    promise: Promise,
    base: String,
    token: String,
    method: String,
    body: String,
) {
    try {
        val res = rpc(base, token, method, body)
        promise.resolve(res)
    } catch (e: Exception) {
        // When errMsg gives null, the fixed text "rpc failed" is the message.
        promise.reject("rpc", errMsg(e) ?: "rpc failed", e)
    }
}
