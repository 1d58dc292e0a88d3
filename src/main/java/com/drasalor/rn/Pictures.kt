/*
 * Builds the Fresco image pipeline config from React Native's default builder, replacing only the
 * main disk cache with one that has three size limits.
 */
package com.drasalor.rn

import android.app.Application
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.modules.fresco.FrescoModule

/**
 * Fresco config for the package's `<Image>`: a capped disk cache that
 * shrinks when free disk space runs low.
 */
object Pictures {

    /**
     * Limits are in megabytes and multiplied by 1024 * 1024 below, so 512 becomes 536,870,912
     * bytes.
     */
    private const val DISK_MB = 512L
    private const val DISK_LOW_MB = 64L
    private const val DISK_VERY_LOW_MB = 16L

    fun pipeline(app: Application): ImagePipelineConfig =
        FrescoModule.getDefaultConfigBuilder(BridgeReactContext(app))
            .setMainDiskCacheConfig(
                DiskCacheConfig.newBuilder(app)
                    .setMaxCacheSize(DISK_MB * 1024 * 1024)
                    .setMaxCacheSizeOnLowDiskSpace(DISK_LOW_MB * 1024 * 1024)
                    .setMaxCacheSizeOnVeryLowDiskSpace(DISK_VERY_LOW_MB * 1024 * 1024)
                    .build(),
            )
            .build()
}
