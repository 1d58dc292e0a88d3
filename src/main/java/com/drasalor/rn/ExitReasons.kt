package com.drasalor.rn

import android.app.ApplicationExitInfo

/** Maps an Android ApplicationExitInfo reason code to a string token, or null for codes that are not reported. */
object ExitReasons {
    /**
     * Codes not listed give null, and ExitReports skips those exits.
     */
    fun name(reason: Int): String? = when (reason) {
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        else -> null
    }
}
