/*
 * Forwards conv and the idsJson string to the core for handle and reports completion through a
 * React Native promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.deleteMessagesJson] on the core for [handle]. */
class DeleteMessagesLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val conv: String,
  private val idsJson: String,
) : Runnable {
  override fun run() {
    try {
      module.core(handle).deleteMessagesJson(conv, idsJson)
      // Resolves with null only after the core call returns without throwing, so JS sees
      // completion rather than data.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
