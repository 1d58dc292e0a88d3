/*
 * Passes recipientsJson and payloadJson to the top-level vaultSealForDevices, which needs no core
 * handle, and resolves with its result; an Exception rejects with tag and module's message.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise
import uniffi.drasalor_core.vaultSealForDevices

class DrasalorCoreVaultSealRunnable(
  private val promise: Promise,
  private val tag: String,
  private val module: DrasalorCoreModule,
  private val recipientsJson: String,
  private val payloadJson: String
) : Runnable {
  override fun run() {
    try {
      promise.resolve(vaultSealForDevices(recipientsJson, payloadJson))
    } catch (e: Exception) {
      promise.reject(tag, module.errMsg(e) ?: tag, e)
    }
  }
}
