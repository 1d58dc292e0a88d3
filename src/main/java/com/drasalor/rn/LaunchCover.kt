/*
 * Manages two covers: a splash-screen hold whose keep-on-screen condition reads the held flag, and
 * an overlay view added to the activity's decor view. show always removes any earlier overlay
 * first, so at most one cover view is tracked. release clears the flag and the view together and
 * reports whether anything was up.
 */
package com.drasalor.rn

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.splashscreen.SplashScreen

/**
 * What covers the app while JS (re)starts: the launch splash held from the start, and a
 * cover in the launch colour put over the activity during an in-place reload. JS takes both down
 * through [release] once its tree is up. Touched on the UI thread only.
 */
object LaunchCover {
    private var held = false
    private var cover: View? = null

    /** Whether the cover up now shows a spinner. */
    var spinning = false
        private set

    /** Keeps the splash up until [release]. */
    fun holdLaunchScreen(splash: SplashScreen) {
        held = true
        // The splash checks this lambda again on its own, so clearing held in release lets it go
        // without keeping a reference to splash.
        splash.setKeepOnScreenCondition { held }
    }

    /** Covers [activity] in the launch colour of [scheme], with a spinner tinted [spinner] when given. */
    fun show(activity: Activity, scheme: String, spinner: String?) {
        removeCover()
        // Any scheme other than "dark", including an empty or unknown value, gets the light
        // colour.
        val bg = activity.getColor(if (scheme == "dark") R.color.launch_bg_dark else R.color.launch_bg_light)
        val view = FrameLayout(activity).apply {
            setBackgroundColor(bg)
            isClickable = true // swallows touches meant for the tree below
            addView(ImageView(activity).apply { setImageResource(R.drawable.launch_mark) },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        // The spinner sits 96 dp above the bottom edge; for example, at density 2.75 the margin is
        // 264 px.
        if (spinner != null) {
            view.addView(ProgressBar(activity).apply {
                isIndeterminate = true
                // A colour string that cannot be parsed keeps the default tint instead of
                // throwing.
                runCatching { Color.parseColor(spinner) }.getOrNull()
                    ?.let { indeterminateTintList = ColorStateList.valueOf(it) }
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = (96 * activity.resources.displayMetrics.density).toInt() })
        }
        (activity.window.decorView as ViewGroup).addView(view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        cover = view
        // Reflects only the latest show; removeCover resets it to false.
        spinning = spinner != null
    }

    /** Takes the cover and the splash hold down; true when either was up. */
    fun release(): Boolean {
        // Computed before anything is cleared, so a second release in a row returns false.
        val wasUp = held || cover != null
        held = false
        removeCover()
        return wasUp
    }

    private fun removeCover() {
        // A view already detached from its parent is simply forgotten.
        cover?.let { (it.parent as? ViewGroup)?.removeView(it) }
        cover = null
        spinning = false
    }
}
