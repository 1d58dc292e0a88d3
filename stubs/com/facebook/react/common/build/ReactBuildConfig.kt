// Stand-in for React Native's ReactBuildConfig (a release build of the library).
package com.facebook.react.common.build

object ReactBuildConfig {
  /**
   * Always false here, whereas React Native's follows its build type.
   */
  const val DEBUG = false
}
