/*
 * Exposes a React Native module that takes one pending share from ShareInbox per call. It turns
 * that share into a JS map of the text, one entry per file and the skipped count, and resolves the
 * caller's promise with it.
 */
package com.drasalor.rn

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/** Hands JS the shares [ShareInbox] captured, oldest first. */
class DrasalorShareInboxModule(ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "DrasalorShareInbox"

  /** Resolves {text, files: [{uri, name, type, size}], skipped}, or null when none waits. */
  @ReactMethod
  fun take(promise: Promise) {
    // The promise is resolved inside ShareInbox's callback, so the JS call stays pending until
    // that callback runs. A null share resolves null rather than rejecting.
    ShareInbox.take { share ->
      promise.resolve(share?.let { s ->
        Arguments.createMap().apply {
          putString("text", s.text)
          putArray("files", Arguments.createArray().apply {
            for (f in s.files) pushMap(Arguments.createMap().apply {
              putString("uri", f.uri)
              putString("name", f.name)
              putString("type", f.type)
              // Sent as a double because a bridge map has putInt and putDouble but no long setter.
              putDouble("size", f.size.toDouble())
            })
          })
          putInt("skipped", s.skipped)
        }
      })
    }
  }
}
