/*
 * Fetches the apps for conversation conv from the core for handle and resolves a React Native
 * promise with the result.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.loadConvAppsJson] on the core for [handle]. */
class LoadConvAppsLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val conv: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).loadConvAppsJson(conv))
    } catch (e: Exception) {
      // Any Exception, including one from the handle lookup, becomes a rejection coded with tag.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
