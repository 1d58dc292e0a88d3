package com.drasalor.rn

import android.content.Context
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate

/**
 * Loads the JS bundle at startup. The choice between a persisted OTA bundle
 * and the built-in asset comes from [BundleStore.pathForStartup]; the
 * built-in bundle is the fallback.
 */
class OtaBundleLoader(private val ctx: Context) : JSBundleLoader() {
  override fun loadScript(delegate: JSBundleLoaderDelegate): String? {
    val ota = BundleStore.pathForStartup(ctx)
    if (ota != null) {
      // The file path doubles as the source URL. false loads asynchronously, while the asset path
      // below loads synchronously.
      delegate.loadScriptFromFile(ota, ota, false)
      // The returned string is the source URL reported for the loaded bundle.
      return ota
    }
    delegate.loadScriptFromAssets(ctx.assets, BUILT_IN, true)
    return BUILT_IN
  }

  companion object {
    const val BUILT_IN = "assets://index.android.bundle"
  }
}
