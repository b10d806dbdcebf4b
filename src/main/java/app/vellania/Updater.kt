/*
 * Downloads a newer build of this same app over HTTPS and stages it through PackageInstaller. run
 * checks the busy flag and the URL on the caller's thread. A background thread then streams the
 * file into the cache, checks the archive's package name and version code against the installed
 * app, and calls install. install writes the file into a session and commits it with a broadcast
 * PendingIntent aimed at UpdateReceiver. busy is the only shared state; it is set before the
 * thread starts and cleared in that thread's finally block.
 */
package app.vellania

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updates, sideloaded. Download the APK, hand it to PackageInstaller.
 *
 * On SDK 31+ the session asks for setRequireUserAction(USER_ACTION_NOT_REQUIRED),
 * so the system may skip its own "Install update?" confirm dialog where allowed.
 *
 * Trust = the Android signature check (PackageInstaller rejects a different key)
 * + a same-package/newer-version check before committing.
 */
object Updater {
    private const val ACTION = "app.vellania.UPDATE_STATUS"
    /** Only one download/install at a time — never two overlapping sessions. */
    @Volatile var busy = false

    /**
     * True when Lockdown.isLocked reports true or the user has already granted this app the
     * unknown-sources permission; it never prompts.
     */
    fun canInstall(c: Context): Boolean =
        Lockdown.isLocked(c) || c.packageManager.canRequestPackageInstalls()

    /**
     * Opens this app's unknown-sources settings screen; NEW_TASK lets a non-activity context start
     * it, and a failed launch is silently ignored.
     */
    fun openInstallPermission(c: Context) {
        try {
            c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + c.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }

    /**
     * Falls back to 0 when the lookup fails, so any downloaded version code above 0 then counts as
     * newer.
     */
    private fun currentCode(c: Context): Long = try {
        c.packageManager.getPackageInfo(c.packageName, 0).longVersionCode
    } catch (_: Exception) {
        0L
    }

    /** Background download + stage the install. [progress] 0..100 (or -1 unknown length).
     *  [done] runs exactly once: null = handed to the system installer,
     *  otherwise the abort reason. Guarded against re-entrancy via [busy]. */
    fun run(c: Context, url: String, progress: (Int) -> Unit, done: (String?) -> Unit) {
        // Rejections at this stage call done synchronously on the caller's thread; every later
        // outcome is reported from the update thread.
        if (busy) { done("Güncelleme zaten sürüyor."); return }
        // https only, and only our own host — a typo/MITM can't push someone else's APK.
        val target = runCatching { URL(url) }.getOrNull()
        // Accepts the exact host or any subdomain of it; plain http and malformed URLs get the
        // same message.
        if (target == null || target.protocol != "https" || (target.host != "update-host.example" && !target.host.endsWith(".update-host.example"))) {
            done("Güncelleme adresi geçersiz."); return
        }
        busy = true
        Thread({
            try {
                // Clears files left by any earlier attempt before downloading again.
                val dir = File(c.cacheDir, "update").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
                val apk = File(dir, "Gagux.apk") // fixed name: deterministic, never piles up
                val conn = (target.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000; readTimeout = 30000; instanceFollowRedirects = true
                }
                try {
                    // Any status other than 200 ends the run here, and the finally block still
                    // clears busy.
                    if (conn.responseCode != 200) { done("Sunucu yanıt vermedi (${conn.responseCode})."); conn.disconnect(); return@Thread }
                    val total = conn.contentLengthLong
                    conn.inputStream.use { ins ->
                        apk.outputStream().use { out ->
                            val buf = ByteArray(65536); var read = 0L; var last = -1; var n: Int
                            while (ins.read(buf).also { n = it } >= 0) {
                                out.write(buf, 0, n); read += n
                                // Caps the download at 80 MiB; the thrown exception reaches the
                                // outer catch and is reported with the generic
                                // interrupted-download message.
                                if (read > 80L * 1024 * 1024) throw IllegalStateException("too big")
                                // Example: with total 1,000,000 and read 65,536 this gives 6.
                                // Without a Content-Length every chunk yields -1, and the
                                // comparison with last means progress fires only when the value
                                // changes.
                                val pct = if (total > 0) (read * 100 / total).toInt() else -1
                                if (pct != last) { last = pct; progress(pct) }
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Always release the connection before reporting the failure.
                    conn.disconnect()
                    throw e
                }
                conn.disconnect()

                // A truncated or non-APK file makes this return null, so it is rejected by the
                // package check below.
                val info = c.packageManager.getPackageArchiveInfo(apk.path, 0)
                if (info == null || info.packageName != c.packageName) { done("İndirilen dosya Gagux değil."); return@Thread }
                // Never attempt to "install" the same or an older version
                if (info.longVersionCode <= currentCode(c)) { done("Zaten en güncel sürümdesin."); return@Thread }

                install(c, apk)
                // null here only means the session was committed; the real install result arrives
                // later as the UpdateReceiver broadcast.
                done(null)
            } catch (_: Exception) {
                // Network, file and session failures all map to this one message.
                done("İndirme yarıda kaldı. İnternetini kontrol edip tekrar dene.")
            } finally {
                busy = false
            }
        }, "gagux-update").start()
    }

    private fun install(c: Context, f: File) {
        val pi = c.packageManager.packageInstaller
        // MODE_FULL_INSTALL, limited to this app's own package.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(c.packageName)
            // Ask the system not to require a user confirmation.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
        }
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own callback intent.
        val id = pi.createSession(params)
        // A failed write or commit abandons the session, so its staged data does not stay behind.
        try {
            pi.openSession(id).use { s ->
                f.inputStream().use { ins -> s.openWrite("Gagux.apk", 0, f.length()).use { out -> ins.copyTo(out); s.fsync(out) } }
                val cb = PendingIntent.getBroadcast(c, id, Intent(c, UpdateReceiver::class.java).setAction(ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                s.commit(cb.intentSender)
            }
        } catch (e: Exception) { pi.abandonSession(id); throw e }
    }
}
