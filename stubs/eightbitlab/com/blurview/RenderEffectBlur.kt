// Stand-in for BlurView's RenderEffectBlur: blurs through the fallback, else with the box blur.
package eightbitlab.com.blurview

import android.graphics.Bitmap

class RenderEffectBlur : BlurAlgorithm {
    var fallbackAlgorithm: BlurAlgorithm? = null

    /**
     * BlurView's class blurs with RenderEffect on the GPU.
     */
    override fun blur(bitmap: Bitmap, radius: Int): Bitmap =
        fallbackAlgorithm?.blur(bitmap, radius) ?: boxBlur(bitmap, radius)

    override fun destroy() {
        fallbackAlgorithm?.destroy()
    }
}
