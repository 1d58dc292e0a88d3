// Stand-in for React Native's networking (com.facebook.react.modules.network) on real OkHttp.
package com.facebook.react.modules.network

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.net.CookieManager
import okhttp3.CookieJar
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient

fun interface OkHttpClientFactory {
  fun createNewNetworkModuleClient(): OkHttpClient
}

interface CookieJarContainer : CookieJar {
  fun setCookieJar(cookieJar: CookieJar)
  fun removeCookieJar()
}

object OkHttpClientProvider {
  @Volatile private var factory: OkHttpClientFactory? = null
  private var client: OkHttpClient? = null

  @JvmStatic fun setOkHttpClientFactory(factory: OkHttpClientFactory?) { this.factory = factory }

  @Synchronized @JvmStatic fun getOkHttpClient(): OkHttpClient = client ?: createClient().also { client = it }

  @JvmStatic fun createClient(): OkHttpClient = factory?.createNewNetworkModuleClient() ?: createClientBuilder().build()

  /**
   * Plain builder here, while React Native's sets zero connect, read and write timeouts and a
   * ReactCookieJarContainer cookie jar, so NetworkingModule's cookie setup finds no container.
   */
  @JvmStatic fun createClientBuilder() = OkHttpClient.Builder()
}

/** JS networking's module: its client comes from OkHttpClientProvider with the custom builder hook applied. */
class NetworkingModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  val client: OkHttpClient = OkHttpClientProvider.createClient().newBuilder()
    .also { customClientBuilder?.apply(it) }.build()

  init {
    (client.cookieJar as? CookieJarContainer)?.setCookieJar(JavaNetCookieJar(CookieManager()))
  }

  override fun getName() = "Networking"

  override fun invalidate() { (client.cookieJar as? CookieJarContainer)?.removeCookieJar() }

  fun interface CustomClientBuilder {
    fun apply(builder: OkHttpClient.Builder)
  }

  companion object {
    @Volatile private var customClientBuilder: CustomClientBuilder? = null

    @JvmStatic fun setCustomClientBuilder(builder: CustomClientBuilder?) { customClientBuilder = builder }
  }
}
