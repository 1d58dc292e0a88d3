/*
 * Triggers a cached-language load on the core for handle and signals completion to a React Native
 * promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.loadCachedLanguage] on the core for [handle]. */
class LoadCachedLanguageLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      module.core(handle).loadCachedLanguage()
      // Resolves with null because only completion matters; this is reached only if the load did
      // not throw.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
