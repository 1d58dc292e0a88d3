/*
 * Bridges JS calls to the self-upgrade steps, running download and install as coroutines on a
 * shared IO scope so each bridge call returns at once and settles its promise later. `download`
 * empties the slot file, streams the URL into it with a bearer header, emits progress events and
 * resolves with the slot's absolute path. JS then hands that path to `install`, which checks it
 * and the package, registers one shared status receiver and starts the install. `statusReceiver`
 * and `scope` are the state held across calls, and `invalidate` releases both when the module is
 * torn down.
 */
package com.drasalor.rn

import android.content.BroadcastReceiver
import android.os.Build
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * JS-facing surface of the self-upgrade pipeline: reports the running install
 * and exposes download/install/permission controls.
 * `download` delivers a SHA256-verified APK at a fixed slot. `install` accepts
 * only that slot. Download progress and the install result flow back as events.
 */
class DrasalorUpdaterModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = NAME

    /**
     * SupervisorJob keeps one failed download or install from cancelling the other coroutines in
     * the scope, and the IO dispatcher suits blocking network and file work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null until the first install registers it; invalidate unregisters it and resets it to null.
     */
    private var statusReceiver: BroadcastReceiver? = null

    override fun getConstants(): Map<String, Any> {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // From API 28 `longVersionCode` gives the full 64-bit code; older devices only have the
        // int `versionCode`, widened here so both branches yield a Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        return hashMapOf(
            "versionName" to (info.versionName ?: ""),
            "versionCode" to code.toDouble(),
            "abis" to Arguments.fromList(Build.SUPPORTED_ABIS.toList()),
        )
    }

    /**
     * Empty stubs that React Native's NativeEventEmitter calls on this module; events are emitted
     * whether or not anyone listens.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    @ReactMethod
    fun removeListeners(count: Int) {}

    private fun emitProgress(read: Long, total: Long) {
        // Progress that arrives after the JS instance is gone is dropped instead of emitted.
        if (!ctx.hasActiveReactInstance()) return
        val map = Arguments.createMap()
        map.putDouble("read", read.toDouble())
        map.putDouble("total", total.toDouble())
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(PROGRESS_EVENT, map)
    }

    @ReactMethod
    fun canInstall(promise: Promise) {
        promise.resolve(Installer.canInstall(ctx))
    }

    @ReactMethod
    fun openInstallSettings(promise: Promise) {
        try {
            promise.resolve(Installer.openInstallSettings(ctx))
        } catch (cause: Exception) {
            promise.reject("openInstallSettings", cause.message ?: "cannot open settings", cause)
        }
    }

    /**
     * Built anew on each call as cacheDir/updates/update.apk; download writes here and install
     * compares against it.
     */
    private fun slot(): File = File(File(ctx.cacheDir, "updates"), "update.apk")

    @ReactMethod
    fun download(url: String, token: String, sha256: String, promise: Promise) {
        scope.launch {
            // Clears any earlier APK first, so a failed or cancelled fetch cannot leave a stale
            // file for install to accept.
            val target = slot().apply { delete() }
            try {
                val received = Downloader.fetch(
                    url, mapOf("Authorization" to "Bearer $token"),
                    target, sha256, { read, total -> emitProgress(read, total) },
                ) { !isActive } // stops once invalidate() cancels the scope
                promise.resolve(received.file.absolutePath)
            } catch (cause: Exception) {
                promise.reject("download", cause.message ?: "download failed", cause)
            }
        }
    }

    @ReactMethod
    fun install(path: String, promise: Promise) {
        scope.launch {
            try {
                val file = File(path)
                // Only the updater's own download slot may be installed.
                if (file.canonicalPath != slot().canonicalPath) {
                    throw SecurityException("the updater installs its own download only")
                }
                Installer.requireSelfUpgrade(ctx, file)
                // Registered before the install starts, so the status broadcast has a receiver
                // when it arrives.
                ensureStatusReceiver()
                Installer.install(ctx, file, "drasalor")
                // Resolves once the install is handed off; the outcome arrives later as
                // RESULT_EVENT.
                promise.resolve(true)
            } catch (cause: Exception) {
                promise.reject("install", cause.message ?: "install failed", cause)
            }
        }
    }

    // Installs run on IO threads, so two may get here at once; one at a time registers.
    @Synchronized
    private fun ensureStatusReceiver() {
        if (statusReceiver != null) return
        val delegate = Installer.statusReceiver { status, message ->
            if (!ctx.hasActiveReactInstance()) return@statusReceiver
            val map = Arguments.createMap()
            map.putInt("status", status)
            map.putString("message", message)
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(RESULT_EVENT, map)
        }
        Installer.registerStatus(ctx, delegate)
        // Set only after registerStatus returns; if it throws, the field stays null and the next
        // install tries again.
        statusReceiver = delegate
    }

    override fun invalidate() {
        // runCatching absorbs the IllegalArgumentException that unregisterReceiver throws for a
        // receiver that is not registered.
        statusReceiver?.let { runCatching { ctx.unregisterReceiver(it) } }
        statusReceiver = null
        // Downloads and installs still running stop with the module.
        scope.cancel()
        super.invalidate()
    }

    companion object {
        const val NAME = "DrasalorUpdater"
        const val PROGRESS_EVENT = "DrasalorUpdaterProgress"
        const val RESULT_EVENT = "DrasalorUpdaterResult"
    }
}
