package com.drasalor.rn

import com.facebook.react.bridge.Promise

/**
 * Runs [body] and resolves the promise with its result, or rejects
 * with [tag] as the code when it throws.
 */
class LaneRunnable(
  private val promise: Promise,
  private val body: () -> Any?,
  private val tag: String,
  private val module: DrasalorCoreModule,
) : Runnable {
  override fun run() {
    try {
      // body runs here, not at construction, so its result and any failure belong to this run.
      promise.resolve(body())
    } catch (e: Exception) {
      promise.reject(tag, module.errMsg(e) ?: tag, e)
    }
  }
}
