// Stand-in for React Native's main package (com.facebook.react.shell): its Fresco and networking modules.
package com.facebook.react.shell

import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.fresco.FrescoModule
import com.facebook.react.modules.network.NetworkingModule

class MainPackageConfig(val frescoConfig: ImagePipelineConfig)

class MainReactPackage(val config: MainPackageConfig?) : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    listOf(FrescoModule(reactContext, config?.frescoConfig), NetworkingModule(reactContext))

  /**
   * Returns none here; React Native's main package supplies the core view managers.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
