// Stand-in for React Native's ReactFontManager: keeps the custom typefaces added by family name.
package com.facebook.react.common.assets

import android.graphics.Typeface
import java.util.concurrent.ConcurrentHashMap

class ReactFontManager private constructor() {
  private val customFonts = ConcurrentHashMap<String, Typeface>()

  fun addCustomFont(fontFamily: String, font: Typeface) { customFonts[fontFamily] = font }

  /**
   * This gives null for families never added, whereas React Native falls back to asset or system
   * fonts.
   */
  fun getTypeface(fontFamily: String): Typeface? = customFonts[fontFamily]

  companion object {
    private val instance = ReactFontManager()

    @JvmStatic fun getInstance() = instance
  }
}
