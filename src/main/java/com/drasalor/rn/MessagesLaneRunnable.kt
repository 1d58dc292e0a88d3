/*
 * Reads the messages of conversation conv from the core for handle and resolves a React Native
 * promise with the returned value.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.messagesJson] on the core for [handle]. */
class MessagesLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val conv: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).messagesJson(conv))
    } catch (e: Exception) {
      // A failure in either the lookup or the query rejects with tag as the code.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
