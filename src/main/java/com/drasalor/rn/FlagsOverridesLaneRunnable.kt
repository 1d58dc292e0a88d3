/*
 * Reads the current flag overrides from the core for handle and settles a React Native promise
 * with them or with an error.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsOverrides] on the core for [handle]. */
class FlagsOverridesLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).flagsOverrides())
    } catch (e: Exception) {
      // errMsg may return null, in which case tag fills in as the message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
