package com.drasalor.rn

import kotlin.math.ceil
import kotlin.math.max

internal object GlassMath {
    /**
     * Maps a blur sigma to an effect radius: subtracts `0.5` and divides by
     * `0.57735` (`1/√3`), never going below `0.01`.
     */
    fun effectRadiusForSigma(sigmaPx: Float): Float {
        // E.g. sigma 5 gives 4.5 / 0.57735, about 7.79; sigma 0.5 or less gives 0.01.
        val scaled = (sigmaPx - 0.5f) / 0.57735f
        return max(0.01f, scaled)
    }

    /** Margin of [CULL_FACTOR] sigmas, rounded up; a negative sigma counts as zero. */
    fun marginPx(sigmaPx: Float): Int =
        ceil(max(0f, sigmaPx) * CULL_FACTOR).toInt()

    /**
     * Power-of-two downscale factor, at most 4: doubled while the sigma at the
     * next step still spans at least 6 px.
     */
    fun downscaleFor(sigmaPx: Float): Float {
        var factor = 1f
        // E.g. sigma 24 reaches 4 (12 and 6 both hold); sigma 11.9 stays 1 since 5.95 is under 6.
        while (factor < 4f && sigmaPx / (factor * 2f) >= 6f) factor *= 2f
        return factor
    }

    /**
     * Whether a backdrop candidate should OPEN its own backdrop layer: always
     * when it holds glass, otherwise only for a group shallower than
     * [MAX_DEPTH] whose area exceeds [CULL_FACTOR] times a positive target area.
     */
    fun shouldOpen(
        holdsGlass: Boolean,
        isGroup: Boolean,
        depth: Int,
        area: Float,
        targetArea: Float,
    ): Boolean =
        holdsGlass ||
            (isGroup && depth < MAX_DEPTH && targetArea > 0f && area > targetArea * CULL_FACTOR)

    /** Cap on the nesting depth at which a group may open a backdrop layer. */
    const val MAX_DEPTH = 32

    /** Cull margin in σ; also the area ratio a group must exceed in [shouldOpen]. */
    const val CULL_FACTOR = 3f
}
