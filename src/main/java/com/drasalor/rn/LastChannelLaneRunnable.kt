/*
 * Looks up the last channel for conversation conv on the core for handle and resolves a React
 * Native promise with it.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.lastChannel] on the core for [handle]. */
class LastChannelLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val conv: String,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).lastChannel(conv))
    } catch (e: Exception) {
      // Rejects with tag as the code, using tag as the message when errMsg is null.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
