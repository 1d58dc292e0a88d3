/*
 * Hands the stateJson string to the core for handle and resolves the React Native promise with
 * whatever the core returns.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsIngest] on the core for [handle]. */
class FlagsIngestLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val stateJson: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).flagsIngest(stateJson))
    } catch (e: Exception) {
      // The rejection uses tag as the code, and also as the message when errMsg returns null.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
