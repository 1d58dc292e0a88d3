/*
 * Inspects APK files and installs them through the platform PackageInstaller. inspect reads an
 * archive's package name, version and signing-certificate digest and compares them with any
 * installed copy. requireSelfUpgrade builds on inspect to reject anything but a strictly newer,
 * same-key build of this app. install streams the file into a session and commits it with a
 * broadcast PendingIntent, so a statusReceiver must already be registered through registerStatus
 * for the outcome to be seen. code and signer hide the API-level differences in version codes and
 * signing data.
 */
package com.drasalor.rn

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.IntentCompat
import java.io.File
import java.security.MessageDigest

/**
 * Reads and installs APKs through the system's PackageInstaller. An install's outcome arrives
 * later as a broadcast to the receiver made by [statusReceiver] and registered by [registerStatus].
 */
object Installer {
    /**
     * The PendingIntent in install and the filter in registerStatus share this action; if they
     * differ, status broadcasts are never received.
     */
    private const val STATUS_ACTION = "com.drasalor.rn.INSTALL_STATUS"

    /**
     * Flag asking PackageManager for signing data: signing certificates from API 28 (P), the older
     * signatures field below that.
     */
    @Suppress("DEPRECATION")
    private val SIGNERS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    /** packageName, versionName, versionCode, label, signature (SHA-256 hex of the signing
     *  certificate), isSelf, installedVersionName, installedVersionCode, replacesInstalled
     *  (null when the package is not installed). */
    fun inspect(ctx: Context, apk: File): Map<String, Any?> {
        val pm = ctx.packageManager
        // A null result means the file could not be parsed as a package.
        val info = pm.getPackageArchiveInfo(apk.path, SIGNERS)
            ?: throw IllegalArgumentException("not an APK: ${apk.name}")
        // Pointing the application info at the archive lets getApplicationLabel read the label
        // from the APK file instead of from an installed app.
        val app = info.applicationInfo?.apply { sourceDir = apk.path; publicSourceDir = apk.path }
        // getPackageInfo throws when the package is not installed; runCatching turns that into
        // null, which makes every installed field and replacesInstalled null.
        val installed = runCatching { pm.getPackageInfo(info.packageName, SIGNERS) }.getOrNull()
        val signature = signer(info)
        // Version codes go out as Double. replacesInstalled is true only when the archive has a
        // signer, that signer equals the installed one, and the archive's code is at least the
        // installed code. For example, archive 42 over installed 42 with the same key gives true,
        // and 41 gives false.
        return mapOf(
            "packageName" to info.packageName,
            "versionName" to info.versionName,
            "versionCode" to code(info).toDouble(),
            "label" to app?.let { pm.getApplicationLabel(it).toString() },
            "signature" to signature,
            "isSelf" to (info.packageName == ctx.packageName),
            "installedVersionName" to installed?.versionName,
            "installedVersionCode" to installed?.let { code(it).toDouble() },
            "replacesInstalled" to installed?.let { signature != null && signature == signer(it) && code(info) >= code(it) },
        )
    }

    /** Throws unless [apk] is this app, newer than the installed version and signed by the same key. */
    fun requireSelfUpgrade(ctx: Context, apk: File) {
        // inspect throws first when the file is not an APK, so the checks below always have a
        // parsed package.
        val info = inspect(ctx, apk)
        val self = ctx.packageManager.getPackageInfo(ctx.packageName, SIGNERS)
        if (info["isSelf"] != true) throw SecurityException("${info["packageName"]} is not this app")
        // Strictly newer: an archive with the same versionCode as the running app is rejected
        // here, although inspect's replacesInstalled accepts equal codes.
        if ((info["versionCode"] as Double) <= code(self)) throw SecurityException("version ${info["versionName"]} is not newer than ${self.versionName}")
        // A null digest (no certificate found) is rejected even if this app's own signer is also
        // null.
        if (info["signature"] == null || info["signature"] != signer(self)) throw SecurityException("the update is signed by another key")
    }

    /**
     * Tells whether the user has let this app request package installs; check it again after
     * openInstallSettings returns.
     */
    fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    /** Opens the system screen that lets this app install packages. */
    fun openInstallSettings(ctx: Context): Boolean {
        // NEW_TASK lets this start from a non-activity context. The return value is always true
        // and says nothing about what the user chose.
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Writes [apk] into a new install session as [name] and commits it. */
    fun install(ctx: Context, apk: File, name: String) {
        val installer = ctx.packageManager.packageInstaller
        // MODE_FULL_INSTALL replaces the whole package rather than adding split APKs to an
        // installed one.
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // If copying throws, the session is closed without being committed.
        installer.openSession(id).use { session ->
            session.openWrite(name, 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written bytes to storage before commit hands the session to the
                // system.
                session.fsync(out)
            }
            // The installer fills in the status extras, so the intent must stay mutable.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // The session id is the request code, so each session gets its own PendingIntent
            // instead of FLAG_UPDATE_CURRENT overwriting an earlier one's extras. setPackage
            // limits the broadcast to this app.
            val status = PendingIntent.getBroadcast(ctx, id, Intent(STATUS_ACTION).setPackage(ctx.packageName), flags)
            // commit returns at once; the result comes later as a STATUS_ACTION broadcast.
            session.commit(status.intentSender)
        }
    }

    /** A receiver handing [onStatus] each install's status code and message; it opens the
     *  system's confirmation when the install waits for the user. */
    fun statusReceiver(onStatus: (status: Int, message: String?) -> Unit): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A broadcast with no status extra is treated as STATUS_FAILURE.
                val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                // For a pending user action, the extra intent opens the system confirmation. It
                // needs NEW_TASK because a receiver's context has no task, and nothing opens when
                // the extra is absent.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
                // Called for every status, including the pending one, so a later broadcast carries
                // the final result of the same install.
                onStatus(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
            }
        }

    /**
     * From API 33 (TIRAMISU) an export flag is required; RECEIVER_NOT_EXPORTED accepts only
     * broadcasts from this app and the system.
     */
    fun registerStatus(ctx: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter(STATUS_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(receiver, filter)
    }

    /**
     * From API 28 the long version code also carries versionCodeMajor in its high bits; below that
     * only the Int versionCode exists.
     */
    @Suppress("DEPRECATION")
    private fun code(p: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()

    @Suppress("DEPRECATION")
    private fun signer(p: PackageInfo): String? {
        // Only the first certificate counts: apkContentsSigners from signingInfo on API 28 and
        // later, the signatures array before that. An absent or empty list gives null.
        val cert = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners else p.signatures)
            ?.firstOrNull() ?: return null
        // Lowercase hex of the SHA-256 of the encoded certificate, two digits per byte and 64
        // characters in all, so equal certificates give equal strings.
        return MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
