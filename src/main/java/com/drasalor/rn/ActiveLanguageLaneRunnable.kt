/*
 * Wraps one core query as a Runnable that settles a React Native promise with its result or with
 * an error.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.activeLanguage] on the core for [handle]. */
class ActiveLanguageLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).activeLanguage())
    } catch (e: Exception) {
      // A null errMsg falls back to tag, so the rejection always carries a message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
