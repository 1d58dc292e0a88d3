// Stand-in for BlurView's RenderScriptBlur: the box blur on the CPU.
package eightbitlab.com.blurview

import android.content.Context

/**
 * No RenderScript; context ignored.
 */
class RenderScriptBlur(context: Context) : BlurAlgorithm
