/*
 * Registers a React Native view component named DrasalorScanView whose instances are plain
 * FrameLayouts that lay out whatever children JS gives them.
 */
package com.drasalor.rn

import android.widget.FrameLayout
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class DrasalorScanViewManager : ViewGroupManager<FrameLayout>() {
  override fun getName() = "DrasalorScanView"

  override fun createViewInstance(context: ThemedReactContext) = FrameLayout(context)
}
