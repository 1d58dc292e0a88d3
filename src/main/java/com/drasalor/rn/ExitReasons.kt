package com.drasalor.rn

/** Maps an Android ApplicationExitInfo reason code to a string token, or null for codes that are not reported. */
object ExitReasons {
    /**
     * Codes not listed give null, and ExitReports skips those exits.
     */
    fun name(reason: Int): String? = when (reason) {
        2 -> "signaled"
        3 -> "low_memory"
        4 -> "crash"
        5 -> "crash_native"
        6 -> "anr"
        7 -> "initialization_failure"
        9 -> "excessive_resource_usage"
        12 -> "dependency_died"
        else -> null
    }
}
