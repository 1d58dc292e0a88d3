// Stand-in for React Native's bridge (com.facebook.react.bridge): contexts, modules, promises, maps, UI thread.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.view.View
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
  @Volatile var currentActivity: Activity? = null
  @Volatile internal var active = false
  private val listeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
  private val emitter = RCTDeviceEventEmitter { name, data -> listeners.forEach { it(name, data) } }

  fun hasActiveReactInstance(): Boolean = active

  /** Hears every event modules send through RCTDeviceEventEmitter (what JS listeners would get). */
  fun addEventListener(listener: (eventName: String, data: Any?) -> Unit) { listeners += listener }

  /**
   * Whatever interface is asked for gets the local emitter, so anything but RCTDeviceEventEmitter
   * fails the cast, and events go to listeners in this process. React Native instead returns a
   * proxy that calls into JS.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

  fun runOnUiQueueThread(runnable: Runnable) = UiThreadUtil.runOnUiThread(runnable)
}

open class ReactApplicationContext(context: Context) : ReactContext(context)

class BridgeReactContext(context: Context) : ReactApplicationContext(context)

interface NativeModule {
  fun getName(): String
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  open fun getConstants(): Map<String, Any?>? = null
  override fun invalidate() {}
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReadableMap {
  protected val values = LinkedHashMap<String, Any?>()

  fun getString(name: String) = values[name] as String?
  fun getMap(name: String) = values[name] as ReadableMap?
  fun keySetIterator() = ReadableMapKeySetIterator(values.keys.toList().iterator())
  fun toHashMap(): HashMap<String, Any?> = HashMap(values.mapValues { plain(it.value) })
}

class ReadableMapKeySetIterator(private val keys: Iterator<String>) {
  fun hasNextKey() = keys.hasNext()
  fun nextKey() = keys.next()
}

class WritableMap : ReadableMap() {
  fun putString(key: String, value: String?) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }
  fun putBoolean(key: String, value: Boolean) { values[key] = value }
  fun putNull(key: String) { values[key] = null }
  fun putArray(key: String, value: WritableArray?) { values[key] = value }
}

class WritableArray {
  private val items = ArrayList<Any?>()

  fun pushMap(map: ReadableMap?) { items += map }
  fun toArrayList(): ArrayList<Any?> = ArrayList(items.map(::plain))
  internal fun pushAll(list: List<*>) { items.addAll(list) }
}

private fun plain(v: Any?): Any? = when (v) {
  is ReadableMap -> v.toHashMap()
  is WritableArray -> v.toArrayList()
  else -> v
}

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
  @JvmStatic fun fromList(list: List<*>) = WritableArray().apply { pushAll(list) }
}

object UiThreadUtil {
  /** Posts [runnable] to the main looper. */
  @JvmStatic fun runOnUiThread(runnable: Runnable) { Handler(Looper.getMainLooper()).post(runnable) }
}

fun interface UIManager {
  fun resolveView(reactTag: Int): View?
}

abstract class JSBundleLoader {
  /** Loads the bundle through [delegate]; returns its source URL. */
  abstract fun loadScript(delegate: JSBundleLoaderDelegate): String?
}

/** Runs a bundle. Without a JS engine, the host's delegate records what was loaded. */
interface JSBundleLoaderDelegate {
  fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean)
  fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean)
}
