/*
 * Passes key, count n and the optional argsJson to the core for handle, and resolves a React
 * Native promise with the returned value.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.plural] on the core for [handle]. */
class PluralLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val key: String,
  private val n: Double,
  private val argsJson: String?,
) : Runnable {
  override fun run() {
    try {
      // argsJson may be null and is passed on to the core as null.
      promise.resolve(module.core(handle).plural(key, n, argsJson))
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
