/*
 * Handles the status broadcast from a PackageInstaller session. When user approval is needed, it
 * launches the system confirmation intent carried in EXTRA_INTENT. On success it does nothing, and
 * any other status shows a long toast.
 */
package app.vellania

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.widget.Toast

/**
 * Paket kurucunun sonucu buraya gelir:
 *   STATUS_PENDING_USER_ACTION → sistemin onay ekranını açar
 *   başarısız                  → kullanıcıya uyarı gösterir
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // With no status extra the value is -999, which falls to the toast branch.
        when (i.getIntExtra(PackageInstaller.EXTRA_STATUS, -999)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // API 33 and above use the typed getParcelableExtra, and older versions use the
                // deprecated form.
                val confirm = if (Build.VERSION.SDK_INT >= 33)
                    i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) else
                    @Suppress("DEPRECATION") i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirm?.let {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // receiver context, not from an activity.
                    try { c.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
                }
            }
            PackageInstaller.STATUS_SUCCESS -> {}
            else -> {
                try { Toast.makeText(c,
                    "Güncelleme kurulamadı. sync.example'dan indirip kurabilirsin.",
                    Toast.LENGTH_LONG).show() } catch (_: Exception) {}
            }
        }
    }
}
