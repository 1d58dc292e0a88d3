/*
 * Calls t(key, argsJson) on module.core(handle) and resolves the promise with the result; an
 * Exception rejects it with tag and errModule's message, or tag if null.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

class DrasalorCoreTRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val key: String,
  private val argsJson: String?
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).t(key, argsJson))
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
