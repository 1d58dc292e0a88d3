/*
 * Sets the core's language through the given base and token, then settles the promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise
import uniffi.drasalor_core.DrasalorCore

internal suspend inline fun DrasalorCoreModule.runSetLanguage(
    core: DrasalorCore,
    base: String,
    token: String,
    code: String,
    promise: Promise,
) {
    try {
        core.setLanguage(base, token, code)
        // Resolving with null tells the JavaScript side only that the call finished.
        promise.resolve(null)
    } catch (e: Exception) {
        // A null from errMsg falls back to "setLanguage failed".
        promise.reject("setLanguage", errMsg(e) ?: "setLanguage failed", e)
    }
}
