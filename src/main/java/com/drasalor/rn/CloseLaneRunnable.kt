package com.drasalor.rn

import com.facebook.react.bridge.Promise

/** Removes the core from the registry and destroys it; unknown handle still resolves. */
class CloseLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val module: DrasalorCoreModule,
  private val handle: Int,
) : Runnable {
  override fun run() {
    try {
      // Idempotent close: an unknown handle is a no-op.
      module.cores.remove(handle)?.destroy()
      // Resolves only after destroy returns; if destroy throws, the core is already out of the
      // registry.
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
