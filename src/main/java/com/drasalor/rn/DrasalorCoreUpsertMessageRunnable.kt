/*
 * Unlike the account and conversation upserts, resolves with what upsertMessageJson(json) returns;
 * an Exception rejects with tag and errModule's message, or tag if null.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

class DrasalorCoreUpsertMessageRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val json: String
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).upsertMessageJson(json))
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
