/*
 * Runs upsertAccountJson(json) on module.core(handle) and resolves with null once it returns; an
 * Exception rejects with tag and errModule's message, or tag if null.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

class DrasalorCoreUpsertAccountRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val json: String
) : Runnable {
  override fun run() {
    try {
      module.core(handle).upsertAccountJson(json)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
