/*
 * Asks the core for handle about flag key and passes the answer to a React Native promise, or
 * rejects it with tag as the code.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsEnabled] on the core for [handle]. */
class FlagsEnabledLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val key: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).flagsEnabled(key))
    } catch (e: Exception) {
      // Falls back to tag as the message when errMsg gives null.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
