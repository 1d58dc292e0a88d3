/*
 * Runnable that sets the dev flag on the core chosen by handle, then resolves null or rejects with
 * the error text.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

internal class SetFlagsDevLane(
    private val promise: Promise,
    private val tag: String,
    private val errModule: DrasalorCoreModule,
    private val module: DrasalorCoreModule,
    private val handle: Int,
    private val dev: Boolean,
) : Runnable {
    override fun run() {
        try {
            // The boolean from JavaScript is passed straight to setFlagsDev.
            module.core(handle).setFlagsDev(dev)
            promise.resolve(null)
        } catch (e: Exception) {
            // Any exception from the lookup or the setter ends here.
            promise.reject(tag, errModule.errMsg(e) ?: tag, e)
        }
    }
}
