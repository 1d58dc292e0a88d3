/*
 * Queries the core for handle about its langpack state and relays the result, or any Exception, to
 * a React Native promise.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.langpackLoaded] on the core for [handle]. */
class LangpackLoadedLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      promise.resolve(module.core(handle).langpackLoaded())
    } catch (e: Exception) {
      // tag is both the reject code and the fallback message.
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
