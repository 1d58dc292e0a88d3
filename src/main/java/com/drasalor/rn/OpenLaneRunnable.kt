package com.drasalor.rn

import com.facebook.react.bridge.Promise
import java.io.File
import uniffi.drasalor_core.DrasalorCore

/**
 * Opens a core at [dbPath], registers it under a new handle and
 * resolves with that handle.
 */
class OpenLaneRunnable(
  private val promise: Promise,
  private val tag: String,
  private val errModule: DrasalorCoreModule,
  private val dbPath: String,
  private val module: DrasalorCoreModule,
) : Runnable {
  override fun run() {
    try {
      // Ensure the parent directory exists before opening the database.
      File(dbPath).parentFile?.mkdirs()
      // The id is drawn before opening; if open throws, that id stays unused and nothing is stored
      // under it.
      val handle = module.nextId.getAndIncrement()
      module.cores[handle] = DrasalorCore.open(dbPath)
      promise.resolve(handle)
    } catch (e: Exception) {
      promise.reject(tag, errModule.errMsg(e) ?: tag, e)
    }
  }
}
