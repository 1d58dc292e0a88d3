/*
 * Robolectric checks of what app start configures: the registered font families, the shared OkHttp
 * setup behind React Native's networking, and the Fresco disk cache limits. JUnit builds a new
 * instance for each test, so each test gets its own started app.
 */
package com.drasalor.rn

import com.drasalor.backend.BackendStandIn
import com.facebook.react.common.assets.ReactFontManager
import com.facebook.react.modules.fresco.FrescoModule
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainReactPackage
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppBaselineTest {
  private val app = startApp()

  @Test
  fun startRegistersTheThreeFontFamilies() {
    for (family in listOf("DrasalorSans", "DrasalorMono", "DrasalorSerif"))
      assertNotNull(family, ReactFontManager.getInstance().getTypeface(family))
  }

  @Test
  fun rnClientsShareOneCookieJarWithDiskCacheAndDispatcherLimits() {
    val backend = BackendStandIn().start().apply { serve("/a", ByteArray(1)) }
    fun OkHttpClient.get() = newCall(Request.Builder().url("${backend.base}/a").build()).execute().close()
    // The backend's response carries a cookie into the first client.
    OkHttpClientProvider.createClient().newBuilder()
      .addNetworkInterceptor { it.proceed(it.request()).newBuilder().header("Set-Cookie", "sid=42").build() }
      .build().get()
    // The Networking module's client never received the Set-Cookie response, so a cookie on its
    // request can only come from a cookie jar it shares with the client built by
    // OkHttpClientProvider.
    val client = (app.host.nativeModules["Networking"] as NetworkingModule).client
    client.get()
    backend.stop()
    assertEquals("sid=42", backend.requests.last().headers["cookie"])
    assertEquals(File(app.get().cacheDir, "http-cache"), client.cache!!.directory)
    // 10 shl 20 gives a 10 MiB cache, with at most 16 requests per host and 64 requests in total.
    assertEquals(listOf(10L shl 20, 16L, 64L),
      listOf(client.cache!!.maxSize(), client.dispatcher.maxRequestsPerHost.toLong(), client.dispatcher.maxRequests.toLong()))
  }

  @Test
  fun hostGetsPicturesFrescoConfigWithDiskCaps() {
    val config = (app.host.reactPackages[0] as MainReactPackage).config!!.frescoConfig
    assertSame(config, (app.host.nativeModules["FrescoModule"] as FrescoModule).config)
    val disk = config.mainDiskCacheConfig
    // Each shift by 20 gives MiB: 512 MiB by default, 64 MiB when disk space is low, and 16 MiB at
    // minimum.
    assertEquals(listOf(512L shl 20, 64L shl 20, 16L shl 20),
      listOf(disk.defaultSizeLimit, disk.lowDiskSpaceSizeLimit, disk.minimumSizeLimit))
  }
}
