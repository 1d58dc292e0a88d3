/*
 * Registers a React Native view component named DrasalorScrollHost whose instances are plain
 * FrameLayouts that lay out whatever children JS gives them.
 */
package com.drasalor.rn

import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class DrasalorScrollHostManager : ViewGroupManager<FrameLayout>() {
  override fun getName() = "DrasalorScrollHost"

  override fun createViewInstance(context: ThemedReactContext) = FrameLayout(context)
}
