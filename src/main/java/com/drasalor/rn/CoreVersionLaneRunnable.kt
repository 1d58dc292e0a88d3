/*
 * Needs no core handle: the version comes from a top-level function, and module is used only to
 * turn a caught Exception into a message.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise
import uniffi.drasalor_core.coreVersion

/** Runs [uniffi.drasalor_core.coreVersion] and resolves with its result. */
class CoreVersionLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val module: DrasalorCoreModule,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(coreVersion())
    } catch (e: Exception) {
      promise.reject(tag, module.errMsg(e) ?: tag, e)
    }
  }
}
