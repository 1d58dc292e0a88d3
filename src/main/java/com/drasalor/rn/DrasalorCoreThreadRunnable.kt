/*
 * Resolves the promise with threadJson(convJson, rootJson) from module.core(handle); an Exception
 * rejects it with tag and errModule's message, falling back to tag when null.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

class DrasalorCoreThreadRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val convJson: String,
  private val rootJson: String
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).threadJson(convJson, rootJson))
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
