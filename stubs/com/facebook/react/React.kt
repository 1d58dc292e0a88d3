// Stand-in for React Native (com.facebook.react): application, host, package and activity types.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.shell.MainPackageConfig
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

/** One React instance: its context, the packages' modules and view managers by name, the bundle it loaded. */
interface ReactHost {
  val currentReactContext: ReactContext?
  val reactPackages: List<ReactPackage>
  val nativeModules: Map<String, NativeModule>
  val viewManagers: Map<String, ViewManager<*, *>>
  /** File path or asset URL of the bundle the running instance loaded. */
  val bundleSource: String?
  fun start()
  fun reload(reason: String)
  fun onHostResume(activity: Activity?)
  fun onHostPause(activity: Activity?)
  fun onHostDestroy(activity: Activity?)
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

abstract class BaseReactPackage : ReactPackage {
  abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?
  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, reactContext) }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}

/** The autolinked package list: React Native's main package. */
class PackageList(val application: Application, private val config: MainPackageConfig) {
  /**
   * This list holds only the main package, whereas the generated PackageList also adds each
   * autolinked library's package.
   */
  val packages: MutableList<ReactPackage> get() = mutableListOf(MainReactPackage(config))
}

object ReactNativeApplicationEntryPoint {
  /**
   * This only sets the entry point's flag, whereas React Native's also initialises SoLoader to
   * load native libraries.
   */
  @JvmStatic
  fun loadReactNative(context: Context) = DefaultNewArchitectureEntryPoint.load()
}

abstract class ReactActivity : Activity() {
  private val delegate by lazy { createReactActivityDelegate() }

  protected open fun getMainComponentName(): String? = null

  val mainComponentName: String?
    @JvmName("mainComponentNameValue") get() = getMainComponentName()

  protected open fun createReactActivityDelegate() = ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    super.onResume()
    delegate.onResume()
  }

  override fun onPause() {
    delegate.onPause()
    super.onPause()
  }

  override fun onDestroy() {
    delegate.onDestroy()
    super.onDestroy()
  }
}

/** Starts the application's host for the activity and keeps its current activity up to date. */
open class ReactActivityDelegate(val activity: Activity, val mainComponentName: String?) {
  val reactHost: ReactHost get() = (activity.application as ReactApplication).reactHost

  /**
   * onCreate here only resumes the host, whereas React Native's delegate also loads the main
   * component into a root view.
   */
  open fun onCreate(savedInstanceState: Bundle?) = reactHost.onHostResume(activity)
  open fun onResume() = reactHost.onHostResume(activity)
  open fun onPause() = reactHost.onHostPause(activity)
  open fun onDestroy() = reactHost.onHostDestroy(activity)
}
