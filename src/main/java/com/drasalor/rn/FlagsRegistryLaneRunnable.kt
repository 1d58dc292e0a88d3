/*
 * Fetches the flag registry from the core for handle on whatever thread runs it, and settles a
 * React Native promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsRegistry] on the core for [handle]. */
class FlagsRegistryLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).flagsRegistry())
    } catch (e: Exception) {
      // Only Exception subclasses are turned into rejections; tag covers a null message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
