/*
 * Sets up the process and the React Native host. `reactHost` is built lazily on first use and
 * combines OtaBundleLoader, the autolinked packages plus DrasalorCorePackage, Hermes and the
 * Fabric component registry. onCreate installs fonts and networking hooks before loadReactNative,
 * so the client factories are in place before React Native's networking builds its clients.
 */
package com.drasalor.rn

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.build.ReactBuildConfig
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.shell.MainPackageConfig

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    val loader = OtaBundleLoader(applicationContext)
    // The main package uses the image pipeline configured in Pictures.
    val packageList = PackageList(
      this,
      MainPackageConfig(Pictures.pipeline(this)),
    ).packages
    // Added after the autolinked packages, so it follows them in the package list.
    packageList.add(DrasalorCorePackage())
    // The lambda rethrows any exception handed to the delegate instead of handling it.
    val delegate = DefaultReactHostDelegate(
      "index",
      loader,
      packageList,
      HermesInstance(),
      null,
      { throw it },
      DefaultTurboModuleManagerDelegate.Builder(),
    )
    val componentFactory = ComponentFactory()
    DefaultComponentsRegistry.register(componentFactory)
    // The last argument turns dev support on only in debug builds.
    ReactHostImpl(applicationContext, delegate, componentFactory, true, ReactBuildConfig.DEBUG)
  }

  override fun onCreate() {
    super.onCreate()
    // Incremented first, so the count includes a run in which later setup throws.
    creates++
    DrasalorFonts.install(this)
    // Process-wide cookie jar, HTTP disk cache and connection caps for
    // React Native networking.
    NetworkCookies.install(this)
    loadReactNative(this)
  }

  companion object {
    /** Number of times onCreate has run in this process. */
    @Volatile
    var creates: Int = 0
      private set
  }
}
