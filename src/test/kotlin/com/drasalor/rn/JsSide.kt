/*
 * Lets tests stand in for JS. js creates a JsPromise and hands it straight to a native module
 * call. await or rejection then pumps the main looper until the module resolves or rejects it.
 * startApp, host and module reach the real MainActivity, its ReactHost and registered native
 * modules.
 */
package com.drasalor.rn

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays JS's side of a promise: idles the main looper until the module settles it. */
class JsPromise : Promise {
  /**
   * The latch opens on the first settle; a later resolve or reject still overwrites the fields but
   * wakes nobody.
   */
  private val done = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) { this.value = value; done.countDown() }
  override fun reject(code: String, message: String?) = reject(code, message, null)
  override fun reject(code: String, message: String?, throwable: Throwable?) {
    this.code = code; this.message = message; done.countDown()
  }

  /**
   * Polling every 10 ms while idling the main looper lets work the module posts there run. The
   * check fails after 20 s.
   */
  private fun settle() {
    val until = System.currentTimeMillis() + 20_000
    while (!done.await(10, TimeUnit.MILLISECONDS)) {
      shadowOf(Looper.getMainLooper()).idle()
      check(System.currentTimeMillis() < until) { "promise never settled" }
    }
  }

  /** The resolved value; fails when the promise was rejected. */
  fun await(): Any? { settle(); check(code == null) { "rejected $code: $message" }; return value }

  /** The rejection's code; fails when the promise resolved. */
  fun rejection(): String { settle(); assertNotNull("resolved with $value", code); return code!! }
}

/** The app as a phone starts it: MainApplication, then MainActivity through create/start/resume. */
fun startApp(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * The application must implement ReactApplication, or the cast throws.
 */
val ActivityController<MainActivity>.host: ReactHost
  get() = (get().application as ReactApplication).reactHost

/**
 * The cast is unchecked: asking for the wrong module type fails only where the result is used.
 */
@Suppress("UNCHECKED_CAST")
fun <T> ActivityController<MainActivity>.module(name: String): T = host.nativeModules[name] as T

/** Calls a @ReactMethod the way JS does and returns its promise. */
fun js(call: (JsPromise) -> Unit): JsPromise = JsPromise().also(call)
