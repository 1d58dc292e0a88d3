/*
 * Loads channels for conversation conv from the core for handle and passes the returned value to a
 * React Native promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.loadChannelsJson] on the core for [handle]. */
class LoadChannelsLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val conv: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).loadChannelsJson(conv))
    } catch (e: Exception) {
      // The rejection message falls back to tag when errMsg returns null.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
