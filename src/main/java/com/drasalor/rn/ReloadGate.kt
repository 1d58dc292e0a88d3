package com.drasalor.rn

/**
 * Why a reload must be refused, or null when it may start. A reload is
 * refused when:
 *   - this runtime was not started on a bundle picked here;
 *   - there is no staged bundle, or the staged one IS the running one,
 *     since starting it again would spend a trial attempt;
 *   - the staged bundle is gone from disk.
 */
object ReloadGate {
    fun refusal(startedOn: Long?, pendingRev: Long, stagedOnDisk: Boolean): String? = when {
        startedOn == null ->
            "this runtime was not started on a bundle picked here " +
                "(a debug build loads from Metro)"
        pendingRev <= 0 ->
            "nothing staged (running js_rev $startedOn)"
        pendingRev == startedOn ->
            "$pendingRev is the one this runtime started on — " +
                "starting it again would spend a trial attempt"
        !stagedOnDisk -> "$pendingRev is gone from disk"
        else -> null
    }
}
