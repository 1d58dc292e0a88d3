// Stand-in for React Native's defaults (com.facebook.react.defaults).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.hermes.HermesInstance

class DefaultReactHostDelegate(
  val jsMainModulePath: String,
  val jsBundleLoader: JSBundleLoader,
  val reactPackages: List<ReactPackage>,
  val jsRuntimeFactory: HermesInstance,
  val bindingsInstaller: Any?,
  val exceptionHandler: (Exception) -> Unit,
  val turboModuleManagerDelegateBuilder: DefaultTurboModuleManagerDelegate.Builder,
)

class DefaultTurboModuleManagerDelegate {
  class Builder
}

object DefaultComponentsRegistry {
  @JvmStatic
  fun register(componentFactory: ComponentFactory) { componentFactory.registries += this }
}

object DefaultNewArchitectureEntryPoint {
  var fabricEnabled = false
    private set

  /**
   * This only sets fabricEnabled, whereas React Native's load also sets feature flags and loads
   * native code.
   */
  fun load() { fabricEnabled = true }
}

class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String?, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)
