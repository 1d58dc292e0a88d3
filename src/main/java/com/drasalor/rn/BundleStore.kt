package com.drasalor.rn

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Filesystem truth for OTA JS bundles. Every bundle swap happens strictly
 * *before* startup:
 *
 *   `staged` rename into place → cold-start from it →
 *   `confirm` after a clean boot → `active`.
 *
 * A staged bundle that never confirms within [MAX_BOOT_ATTEMPTS] launches is
 * reverted to `active` and marked bad forever — the crash-loop circuit breaker.
 *
 * File layout:
 *   jsbundle/<rev>/index.android.bundle
 *   jsbundle/state.json   {activeRev, pendingRev, attempts, badRevs, binary}
 */
object BundleStore {
    private const val TAG = "DrasalorBundle"
    private const val MAX_BOOT_ATTEMPTS = 2

    data class State(
        val activeRev: Long = 0,
        val pendingRev: Long = 0,
        val attempts: Int = 0,
        val badRevs: Set<Long> = emptySet(),
        /** The app binary (versionName/versionCode/lastUpdateTime) every
         *  activeRev/pendingRev above is only valid against — empty when
         *  unknown. */
        val binary: String = "",
    )

    fun root(ctx: Context): File = File(ctx.filesDir, "jsbundle").also { it.mkdirs() }
    private fun stateFile(ctx: Context) = File(root(ctx), "state.json")

    /**
     * Identifies the app binary every OTA bundle is built against:
     * versionName / versionCode / lastUpdateTime.
     */
    fun binaryId(ctx: Context): String {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val versionCode =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        return "${info.versionName}/$versionCode/${info.lastUpdateTime}"
    }

    @Synchronized fun read(ctx: Context): State {
        val f = stateFile(ctx)
        if (!f.isFile) return State()
        return runCatching {
            val j = JSONObject(f.readText())
            val bad = mutableSetOf<Long>()
            j.optJSONArray("badRevs")?.let { a -> for (i in 0 until a.length()) bad += a.optLong(i) }
            State(
                activeRev = j.optLong("activeRev"),
                pendingRev = j.optLong("pendingRev"),
                attempts = j.optInt("attempts"),
                badRevs = bad,
                binary = j.optString("binary"),
            )
        }.getOrElse { State() } // corrupt file → safe default
    }

    @Synchronized private fun write(ctx: Context, s: State) {
        val j = JSONObject()
            .put("activeRev", s.activeRev)
            .put("pendingRev", s.pendingRev)
            .put("attempts", s.attempts)
            .put("badRevs", JSONArray(s.badRevs.toList()))
            .put("binary", s.binary)
        val tmp = File(root(ctx), "state.json.tmp")
        tmp.writeText(j.toString())
        // State is written to a temporary file and then renamed over state.json. A crash mid-write
        // leaves the previous file rather than a truncated one, and read falls back to defaults on
        // anything unparsable.
        tmp.renameTo(stateFile(ctx))
    }

    /** Dir name IS the js_rev; 0 = built-in. */
    private fun bundleFile(ctx: Context, rev: Long) =
        File(root(ctx), "$rev/index.android.bundle")

    fun onDisk(ctx: Context, rev: Long) = rev > 0 && bundleFile(ctx, rev).isFile

    /** Stages `rev` so the next cold start boots it. REFUSES a revision
     *  the circuit breaker already condemned; silently overwrites any other
     *  pending staging. */
    @Synchronized fun install(ctx: Context, staged: File, rev: Long) {
        val dest = bundleFile(ctx, rev)
        dest.parentFile?.mkdirs()
        // renameTo returns false when it cannot move the file, for example across filesystems.
        // Copy-then-delete covers that case.
        if (!staged.renameTo(dest)) {
            staged.copyTo(dest, overwrite = true)
            staged.delete()
        }
        val s0 = read(ctx)
        // This check runs after the move, so a refused revision's staged file is still consumed
        // and the moved copy deleted.
        if (rev in s0.badRevs) {
            dest.delete()
            throw IllegalStateException("js_rev $rev failed to boot here before")
        }
        // Anchor pending to the binary it was downloaded against, so a later
        // cold start in a different binary is detectable (pickForStartup /
        // reset) rather than silently booting JS built against another binary.
        write(ctx, s0.copy(pendingRev = rev, attempts = 0, binary = binaryId(ctx)))
        Log.i(TAG, "js_rev $rev staged (${dest.length()} bytes) — loads on the next cold start")
    }

    /** The js_rev this process started on (0 = built-in); null until
     *  [pathForStartup] has run. */
    @Volatile var startedOnRev: Long? = null
        private set

    /**
     * This is synchronized so the read-increment-write of attempts in pickForStartup cannot
     * interleave with install or confirm.
     */
    @Synchronized fun pathForStartup(ctx: Context): String? =
        pickForStartup(ctx).also { p ->
            startedOnRev = p?.let { File(it).parentFile?.name?.toLongOrNull() } ?: 0L
        }

    /** null = start on the built-in bundle. */
    private fun pickForStartup(ctx: Context): String? {
        val s = read(ctx)
        // Invalidate anything downloaded against a different app binary
        // BEFORE the attempts check below (or anything else) ever trusts or
        // burns it.
        if (s.activeRev > 0 || s.pendingRev > 0) {
            val current = runCatching { binaryId(ctx) }.getOrDefault("")
            if (s.binary != current) {
                Log.i(TAG, "app binary changed (${s.binary.ifEmpty { "not recorded" }} → $current) — dropping OTA js_rev ${s.activeRev}/${s.pendingRev}, starting on the built-in bundle")
                // reset also clears badRevs, so revisions condemned under the old binary may be
                // staged again.
                reset(ctx)
                return null
            }
        }
        if (s.pendingRev > 0) {
            val f = bundleFile(ctx, s.pendingRev)
            if (!f.isFile) { // file vanished → pending is meaningless
                write(ctx, s.copy(pendingRev = 0, attempts = 0))
                Log.w(TAG, "staged js_rev ${s.pendingRev} is gone from disk — not trying it")
                return activePath(ctx, s.activeRev)
            }
            if (s.attempts >= MAX_BOOT_ATTEMPTS) {
                // Crash loop: burn it.
                f.parentFile?.deleteRecursively()
                write(ctx, s.copy(pendingRev = 0, attempts = 0, badRevs = s.badRevs + s.pendingRev))
                Log.w(TAG, "js_rev ${s.pendingRev} never confirmed a boot — reverting")
                return activePath(ctx, s.activeRev)
            }
            // The attempt is recorded before booting, so a crash before confirm still counts:
            // attempts 0 → boot as 1, crash → boot as 2, crash → the next start sees 2 ≥
            // MAX_BOOT_ATTEMPTS and burns the revision.
            write(ctx, s.copy(attempts = s.attempts + 1))
            Log.i(TAG, "starting on staged js_rev ${s.pendingRev} (attempt ${s.attempts + 1} of $MAX_BOOT_ATTEMPTS)")
            return f.absolutePath
        }
        return activePath(ctx, s.activeRev)
    }

    private fun activePath(ctx: Context, activeRev: Long): String? {
        if (activeRev <= 0) {
            Log.i(TAG, "starting on the built-in bundle")
            return null
        }
        val f = bundleFile(ctx, activeRev)
        if (!f.isFile) { // bundle deleted out from under us
            // State is read again instead of reusing the caller's copy, because pickForStartup may
            // have just cleared pendingRev or added to badRevs. Writing the older copy would undo
            // that.
            write(ctx, read(ctx).copy(activeRev = 0))
            Log.w(TAG, "active js_rev $activeRev is gone from disk — starting on the built-in bundle")
            return null
        }
        Log.i(TAG, "starting on js_rev $activeRev")
        return f.absolutePath
    }

    /** Promotes pending → active and garbage-collects the superseded
     *  generation. */
    @Synchronized fun confirm(ctx: Context) {
        val s = read(ctx)
        // This returns early once promoted, so repeated confirm calls after one boot change
        // nothing.
        if (s.pendingRev == 0L) return // nothing staged (built-in) or already confirmed
        val previous = s.activeRev
        write(ctx, s.copy(activeRev = s.pendingRev, pendingRev = 0, attempts = 0))
        // This is skipped when the confirmed rev equals the old active one. Both share one
        // directory, and deleting it would remove the bundle just promoted.
        if (previous > 0 && previous != s.pendingRev) File(root(ctx), "$previous").deleteRecursively()
        Log.i(TAG, "js_rev ${s.pendingRev} confirmed")
    }

    /** Wipes every downloaded JS bundle and resets state (no rev, no bad
     *  list, no recorded attempts) — returning the app to running on the
     *  binary's built-in bundle. It only touches the on-disk store. */
    @Synchronized fun reset(ctx: Context) {
        // Only revision directories are removed. state.json is overwritten by the next line.
        root(ctx).listFiles()?.forEach { if (it.isDirectory) it.deleteRecursively() }
        write(ctx, State())
    }

    /** The native ABI integer this binary's JS bundle must match. */
    fun nativeAbi(): Int = 7
}
