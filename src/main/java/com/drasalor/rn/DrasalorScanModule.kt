/*
 * Reports camera availability to JS by checking first for any camera hardware and then for the
 * CAMERA runtime permission.
 */
package com.drasalor.rn

import android.Manifest
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Camera access status: resolves "granted" | "ask" | "none" without prompting.
 */
class DrasalorScanModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = NAME

    @ReactMethod
    fun access(promise: Promise) {
        val status = when {
            // Checked first, so a device with no camera reports none whatever the permission
            // state.
            !ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> "none"
            // A permission the user refused before also reads as ask, since checkSelfPermission
            // only reports granted or denied.
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED -> "granted"
            else -> "ask"
        }
        promise.resolve(status)
    }

    companion object {
        const val NAME = "DrasalorScan"
    }
}
