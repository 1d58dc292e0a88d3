// Stand-in for React Native's ReactHostImpl (com.facebook.react.runtime); no JS engine.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.facebook.react.ReactHost
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.uimanager.ViewManager

class ReactHostImpl(
  private val context: Context,
  private val delegate: DefaultReactHostDelegate,
  val componentFactory: ComponentFactory,
  val allowPackagerServerAccess: Boolean,
  val useDevSupport: Boolean,
) : ReactHost {
  override var currentReactContext: ReactContext? = null
    private set
  override var bundleSource: String? = null
    private set
  override val reactPackages get() = delegate.reactPackages
  override val nativeModules = LinkedHashMap<String, NativeModule>()
  override val viewManagers = LinkedHashMap<String, ViewManager<*, *>>()
  private var activity: Activity? = null

  /** Loads the bundle through the delegate's loader, then makes every package's modules and view managers. */
  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val ctx = BridgeReactContext(context)
    try {
      // Nothing is run here: the callbacks only record the asset URL or file name, where React
      // Native evaluates the bundle in its JS runtime.
      delegate.jsBundleLoader.loadScript(object : JSBundleLoaderDelegate {
        override fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean) {
          bundleSource = assetURL
        }

        override fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean) {
          bundleSource = fileName
        }
      })
    } catch (e: Exception) {
      delegate.exceptionHandler(e)
      return
    }
    for (p in delegate.reactPackages) {
      p.createNativeModules(ctx).forEach { nativeModules[it.getName()] = it }
      p.createViewManagers(ctx).forEach { viewManagers[it.getName()] = it }
    }
    ctx.currentActivity = activity
    ctx.active = true
    currentReactContext = ctx
  }

  /** Tears the instance down (modules invalidated) and starts a new one, loading the bundle again. */
  @Synchronized
  override fun reload(reason: String) {
    // Runs synchronously on the caller's thread, unlike React Native's reload, which is
    // asynchronous and returns a task.
    Log.i("ReactHost", "reload: $reason")
    currentReactContext?.active = false
    currentReactContext = null
    nativeModules.values.forEach { it.invalidate() }
    nativeModules.clear()
    viewManagers.clear()
    start()
  }

  override fun onHostResume(activity: Activity?) {
    this.activity = activity
    start()
    currentReactContext?.currentActivity = activity
  }

  override fun onHostPause(activity: Activity?) {
    if (this.activity !== activity) return
    this.activity = null
    currentReactContext?.currentActivity = null
  }

  override fun onHostDestroy(activity: Activity?) = onHostPause(activity)
}
