// Stand-in for React Native's ReactProp annotation.
package com.facebook.react.uimanager.annotations

/**
 * No defaultInt or defaultBoolean here.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String, val defaultFloat: Float = 0f, val customType: String = "")
