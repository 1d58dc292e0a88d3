// Stand-in for React Native's FrescoModule on real Fresco: initialises the image pipeline with the package's config.
package com.facebook.react.modules.fresco

import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class FrescoModule(reactContext: ReactApplicationContext, val config: ImagePipelineConfig?) :
  ReactContextBaseJavaModule(reactContext) {
  init {
    if (!ImagePipelineFactory.hasBeenInitialized()) {
      ImagePipelineFactory.initialize(config ?: getDefaultConfigBuilder(reactContext).build())
    }
  }

  override fun getName() = "FrescoModule"

  companion object {
    /**
     * Bare builder here; React Native's also adds an OkHttp network fetcher on its shared client.
     */
    @JvmStatic
    fun getDefaultConfigBuilder(context: ReactContext): ImagePipelineConfig.Builder =
      ImagePipelineConfig.newBuilder(context.applicationContext)
  }
}
