package com.drasalor.rn

import android.content.Context
import android.os.Build
import eightbitlab.com.blurview.BlurAlgorithm
import eightbitlab.com.blurview.RenderEffectBlur
import eightbitlab.com.blurview.RenderScriptBlur

internal fun newAlgorithm(context: Context): BlurAlgorithm =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // RenderEffect exists only from API 31; below that, and as its fallback, RenderScript
        // blurs.
        RenderEffectBlur().apply { fallbackAlgorithm = RenderScriptBlur(context) }
    } else {
        RenderScriptBlur(context)
    }
