package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Runs [uniffi.drasalor_core.DrasalorCore.flagsSetOverride] on the core for [handle]. */
class FlagsSetOverrideLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
  private val key: String,
  private val hasValue: Boolean,
  private val value: Boolean,
) : Runnable {
  override fun run() {
    // value is ignored whenever hasValue is false, so a cleared override never depends on what
    // value holds.
    try {
      // Without a value the override is cleared (null).
      promise.resolve(
        module.core(handle).flagsSetOverride(key, if (hasValue) value else null),
      )
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
