/*
 * Resolves a React Native promise with the core's resolved flag values for handle, or rejects it
 * with tag as the code.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsResolved] on the core for [handle]. */
class FlagsResolvedLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).flagsResolved())
    } catch (e: Exception) {
      // The text from errMsg is preferred, and tag covers a null message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
