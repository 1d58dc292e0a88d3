package com.drasalor.rn

import android.content.Context
import com.facebook.react.modules.network.CookieJarContainer
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import java.io.File
import java.net.CookieManager
import okhttp3.Cache
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.JavaNetCookieJar

/**
 * App-wide networking baseline for the OkHttp clients React Native builds:
 * one process-level cookie jar, an HTTP cache on disk, and connection
 * limits. Applied through React Native's own factory hooks.
 */
object NetworkCookies {

  /**
   * OkHttp defaults to 5 requests per host and 64 overall. Only the per-host limit is raised.
   */
  private const val PER_HOST = 16
  private const val IN_ALL = 64

  fun install(context: Context) {
    // Every client from the factory gets this one jar, so a cookie set through one client is sent
    // by all.
    val jar = ProcessCookieJar
    OkHttpClientProvider.setOkHttpClientFactory {
      OkHttpClientProvider.createClientBuilder()
        .cookieJar(jar)
        .dispatcher(dispatcher())
        .build()
    }
    // Disk cache for HTTP responses.
    val cache = Cache(File(context.cacheDir, "http-cache"), 10L * 1024 * 1024)
    NetworkingModule.setCustomClientBuilder { builder -> builder.cache(cache) }
  }

  private fun dispatcher(): Dispatcher =
    Dispatcher().apply {
      maxRequestsPerHost = PER_HOST
      maxRequests = IN_ALL
    }

  /**
   * One in-memory cookie store for the whole process, shared by every client.
   */
  private object ProcessCookieJar : CookieJarContainer {
    /**
     * In-memory only. Cookies are lost when the process dies.
     */
    private val jar = JavaNetCookieJar(CookieManager())

    /**
     * Ignored so React Native cannot replace the shared jar.
     */
    override fun setCookieJar(cookieJar: CookieJar) { /* process-wide by design */ }

    override fun removeCookieJar() { /* never torn down */ }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) =
      jar.saveFromResponse(url, cookies)

    override fun loadForRequest(url: HttpUrl): List<Cookie> = jar.loadForRequest(url)
  }
}
