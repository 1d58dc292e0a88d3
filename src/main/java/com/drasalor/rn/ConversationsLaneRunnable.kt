/*
 * Reads the conversation list from the core for handle and hands it to a React Native promise, or
 * rejects that promise on failure.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.conversationsJson] on the core for [handle]. */
class ConversationsLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).conversationsJson())
    } catch (e: Exception) {
      // Only Exception is caught; tag serves as both the error code and the fallback message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
