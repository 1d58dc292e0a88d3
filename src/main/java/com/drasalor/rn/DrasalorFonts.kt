package com.drasalor.rn

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.facebook.react.common.assets.ReactFontManager
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Maps the bundled Drasalor font families onto the `fontFamily` names the
 *  stylesheet uses (`DrasalorSans` / `DrasalorSerif` / `DrasalorMono`).
 *
 *  The sans and mono files are exposed through a [FontFamily] that carries
 *  explicit `Font` entries at 400/500/600/700/800, each with its `wght`
 *  variation axis pinned to that weight.
 *
 *  Each family falls back to the bundled `fonts/DrasalorSansSC.ttf` when that
 *  asset is available.
 *
 *  Registered via `ReactFontManager.addCustomFont` on API 29+ only; below
 *  that nothing is registered. */
object DrasalorFonts {
  const val SANS = "DrasalorSans"
  const val SERIF = "DrasalorSerif"
  const val MONO = "DrasalorMono"

  private val WEIGHTS = intArrayOf(400, 500, 600, 700, 800)

  @JvmStatic
  fun install(context: Context) {
    // Below API 29 this returns at once, because Font, FontFamily and CustomFallbackBuilder need
    // Q.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    // A font asset that fails to register (missing file, malformed table)
    // must degrade to the system default rather than crash the app at boot.
    try {
      registerQ(context.assets)
    } catch (t: Throwable) {
      Log.w("DrasalorFonts", "bundled fonts unavailable, falling back to system", t)
    }
  }

  @RequiresApi(Build.VERSION_CODES.Q)
  private fun registerQ(assets: AssetManager) {
    val rfm = ReactFontManager.getInstance()
    // Shared fallback; null if it fails to load, in which case the Drasalor
    // families are registered without it.
    val cjk = runCatching { variableFamily(assets, "fonts/DrasalorSansSC.ttf") }
      .onFailure { Log.w("DrasalorFonts", "CJK fallback unavailable", it) }
      .getOrNull()
    // Unlike the CJK load, a failure here throws out of registerQ, so the families after it are
    // not registered.
    variableFamily(assets, "fonts/DrasalorSans.ttf")?.let {
      // Glyphs missing from the base face are looked up in the CJK fallback.
      rfm.addCustomFont(SANS, chain(cjk, it))
    }
    variableFamily(assets, "fonts/DrasalorMono.ttf")?.let {
      rfm.addCustomFont(MONO, chain(cjk, it))
    }
    serifFamily(assets, "fonts/DrasalorSerif.ttf")?.let {
      rfm.addCustomFont(SERIF, chain(cjk, it))
    }
  }

  /** A [Typeface] built on `base` with `fallback`, if any, as custom fallback. */
  @RequiresApi(Build.VERSION_CODES.Q)
  private fun chain(fallback: FontFamily?, base: FontFamily): Typeface =
    Typeface.CustomFallbackBuilder(base)
      .apply { if (fallback != null) addCustomFallback(fallback) }
      .build()

  @RequiresApi(Build.VERSION_CODES.Q)
  private fun read(assets: AssetManager, path: String): ByteBuffer {
    val bytes = assets.open(path).use { it.readBytes() }
    // A direct buffer flipped after the put, so position is 0 and the limit equals the file size.
    return ByteBuffer.allocateDirect(bytes.size)
      .order(ByteOrder.nativeOrder())
      .apply { put(bytes); flip() }
  }

  /** A [FontFamily] from one variable face, with an instance per weight. */
  @RequiresApi(Build.VERSION_CODES.Q)
  private fun variableFamily(assets: AssetManager, path: String): FontFamily? {
    val buf = read(assets, path)
    var builder: FontFamily.Builder? = null
    for (w in WEIGHTS) {
      // duplicate() gives each Font its own position and limit over the same bytes, so one read
      // serves all five weights.
      val font = Font.Builder(buf.duplicate())
        .setWeight(w)
        .setFontVariationSettings("'wght' ${w.toFloat()}")
        .build()
      // The first weight seeds the builder, and later weights are added to it.
      builder = if (builder == null) FontFamily.Builder(font) else builder.addFont(font)
    }
    // This is null only if WEIGHTS is empty.
    return builder?.build()
  }

  /** Serif is registered as a single static 400 face. */
  @RequiresApi(Build.VERSION_CODES.Q)
  private fun serifFamily(assets: AssetManager, path: String): FontFamily =
    FontFamily.Builder(Font.Builder(read(assets, path)).setWeight(400).build()).build()
}
