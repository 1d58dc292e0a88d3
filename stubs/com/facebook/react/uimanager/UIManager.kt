// Stand-in for React Native's UI manager pieces (com.facebook.react.uimanager); there is no renderer.
package com.facebook.react.uimanager

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UIManager
import com.facebook.react.uimanager.annotations.ReactProp

/** The context views are created in: wraps the activity. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, activity: Activity) :
  ReactContext(activity) {
  init { currentActivity = activity }
}

abstract class ViewManager<T : View, C> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(context: ThemedReactContext): T

  fun createView(context: ThemedReactContext): T = createViewInstance(context)

  /** Sets each prop through the manager's @ReactProp setter of that name; null sets the default. */
  fun updateProperties(view: T, props: Map<String, Any?>) {
    for (m in javaClass.methods) {
      val prop = m.getAnnotation(ReactProp::class.java) ?: continue
      if (!props.containsKey(prop.name)) continue
      val v = props[prop.name]
      m.invoke(this, view, when (m.parameterTypes[1]) {
        java.lang.Float.TYPE -> (v as Number?)?.toFloat() ?: prop.defaultFloat
        // A null gives 0 or false here, where React Native uses the prop's defaultInt or
        // defaultBoolean.
        Integer.TYPE -> (v as Number?)?.toInt() ?: 0
        java.lang.Boolean.TYPE -> v ?: false
        else -> v
      })
    }
  }
}

abstract class ViewGroupManager<T : ViewGroup> : ViewManager<T, Any>()

object PixelUtil {
  @JvmStatic
  fun toPixelFromDIP(value: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, Resources.getSystem().displayMetrics)
}

object UIManagerHelper {
  /** Resolves views by tag (the view's id) in the context's current activity; null without one. */
  @JvmStatic
  fun getUIManagerForReactTag(context: ReactContext, reactTag: Int): UIManager? =
    context.currentActivity?.let { a -> UIManager { a.findViewById(it) } }
}
