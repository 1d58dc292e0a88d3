package com.drasalor.rn

import android.content.Intent
import android.os.Bundle
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "DrasalorRN"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Install the platform splash before super.onCreate; LaunchCover then
    // holds it.
    val splash = installSplashScreen()
    super.onCreate(savedInstanceState)
    LaunchCover.holdLaunchScreen(splash)
    // Capture a launch-time share. The flag guard skips launches from the
    // recents list, which redeliver the original intent and must not replay
    // a stale share.
    if (savedInstanceState == null &&
      (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
    ) {
      // After recreation, such as rotation, savedInstanceState is non-null and getIntent still
      // holds the share that was already captured.
      ShareInbox.capture(this, intent)
    }
  }

  // Warm-start shares arrive here.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // This path has no history guard. Each intent passed here is captured.
    ShareInbox.capture(this, intent)
  }
}
