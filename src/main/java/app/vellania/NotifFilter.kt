/*
 * Listens for notifications posted by other apps, joins their title, text, lines and ticker into
 * one string, and cancels any that hit a gambling word, a blocked host or a blocklist text match.
 * Each cancellation increments a counter and puts the source app's label at the top of a recent
 * list in the "vellania" preferences. Filtering works only while the user switch and the VPN shield
 * are both on. The companion also reports whether the listener is enabled, and can add the
 * listener itself when WRITE_SECURE_SETTINGS is granted.
 */
package app.vellania

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bildirim dinleyicisi: bahis içerikli bildirimleri yakalayıp iptal eder.
 *
 * Yalnız Ayarlar'dan "bildirim erişimi" verildiğinde etkin olur.
 */
class NotifFilter : NotificationListenerService() {

    override fun onListenerConnected() {
        // Called before any check, because hit relies on Blocklist for hosts and text matches.
        Blocklist.ensure(this)
        // Bağlanınca paneldeki mevcut bildirimleri de tara
        try {
            // The try wraps the whole loop, so one failing notification stops the scan of the
            // rest.
            activeNotifications?.forEach { check(it) }
        } catch (_: Exception) {}
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        try { check(sbn) } catch (_: Exception) {}
    }

    private fun check(sbn: StatusBarNotification) {
        // The app's own notifications are never cancelled.
        if (sbn.packageName == packageName) return      // kendimize dokunma
        // Requires both nfOn, which defaults to true, and an active shield.
        if (!on(this)) return
        val extras = sbn.notification?.extras ?: return
        val parts = ArrayList<String>()
        // Standard notification extras; keys that are missing return null and are skipped.
        for (k in listOf("android.title", "android.text", "android.bigText",
            "android.subText", "android.summaryText", "android.infoText")) {
            extras.getCharSequence(k)?.let { parts.add(it.toString()) }
        }
        extras.getCharSequenceArray("android.textLines")?.let {
            for (ln in it) parts.add(ln.toString())
        }
        sbn.notification?.tickerText?.let { parts.add(it.toString()) }
        // Separators keep words from different fields from merging into a false match across the
        // boundary.
        val text = parts.joinToString(" \n ")
        if (text.isBlank()) return
        if (hit(text)) {
            // The notification is cancelled by its key, and it is recorded only after that.
            cancelNotification(sbn.key)
            record(this, sbn.packageName)
        }
    }

    companion object {
        // Bahis içeriğini ele veren genel kelimeler
        private val GENERIC = listOf(
            "bahis", "casino", "kumarhane", "canlı bahis", "canli bahis",
            "iddaa", "freespin", "free spin", "deneme bonusu",
            "yatırım bonusu", "yatirim bonusu", "çevrimsiz", "cevrimsiz",
            "slot oyun", "rulet", "poker", "jackpot", "kayıp bonusu", "kayip bonusu",
            "hoşgeldin bonusu", "hosgeldin bonusu", "bahis kuponu", "güncel giriş",
            "guncel giris"
        )
        // Metindeki alan adlarını yakalar
        private val HOST = Regex(
            "(?i)\\b([a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,24}\\b")

        /** Metin genel bir kelimeyle, listedeki bir alan adıyla ya da
         *  listenin metin eşleşmesiyle tutuyor mu? */
        fun hit(raw: String): Boolean {
            val t = raw.lowercase()
            // Plain substring test, so "poker" also matches inside a longer word such as
            // "pokerstars".
            for (k in GENERIC) if (t.contains(k)) return true
            for (m in HOST.findAll(t)) {
                if (Blocklist.blocked(m.value)) return true
            }
            // metni 280 karakterlik parçalar halinde listede ara
            // The pieces overlap by half, so a word that crosses one piece's end lies whole in the next.
            for (chunk in t.windowed(280, 140, partialWindows = true)) {
                if (Blocklist.textHit(chunk)) return true
            }
            return false
        }

        private fun prefs(c: Context) = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)

        fun on(c: Context): Boolean =
            prefs(c).getBoolean("nfOn", true) && FilterVpn.shieldActive(c)

        fun component(c: Context) =
            ComponentName(c, NotifFilter::class.java)

        fun isEnabled(c: Context): Boolean {
            val flat = Settings.Secure.getString(
                c.contentResolver, "enabled_notification_listeners") ?: return false
            val me = component(c)
            // Both the full and the short form are compared, ignoring case, since either can
            // appear in the list.
            return flat.split(':').any {
                it.equals(me.flattenToString(), true) ||
                    it.equals(me.flattenToShortString(), true)
            }
        }

        /** Bildirim erişimi yoksa ve WRITE_SECURE_SETTINGS izni varsa,
         *  dinleyiciyi ayarlara kendimiz ekleriz. */
        fun ensureEnabled(c: Context) {
            if (isEnabled(c)) return
            if (c.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS)
                != PackageManager.PERMISSION_GRANTED) return
            try {
                val cur = Settings.Secure.getString(
                    c.contentResolver, "enabled_notification_listeners").orEmpty()
                val me = component(c).flattenToString()
                // Appended after a colon so already enabled listeners stay enabled; a blank
                // setting gets only this component.
                val next = if (cur.isBlank()) me else "$cur:$me"
                Settings.Secure.putString(
                    c.contentResolver, "enabled_notification_listeners", next)
            } catch (_: Exception) {}
        }

        // ===== uygulama adı =====
        private fun label(c: Context, pkg: String): String = try {
            val pm = c.packageManager
            // Falls back to the package name when the label lookup fails, for example if the app
            // is gone.
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (_: Exception) { pkg }

        fun record(c: Context, pkg: String) {
            val p = prefs(c)
            val arr = try {
                // Missing or corrupt JSON starts a new empty list.
                JSONArray(p.getString("nfRecent", "[]"))
            } catch (_: Exception) { JSONArray() }
            // en yeni üstte, en çok 30
            val nu = JSONArray().put(
                JSONObject().put("a", label(c, pkg))
                    .put("t", System.currentTimeMillis()))
            // Copies at most 29 older entries after the new one, so the list holds 30 at most;
            // with 30 stored, the oldest is dropped.
            for (i in 0 until minOf(arr.length(), 29)) nu.put(arr.get(i))
            // Count and list are saved in one edit; apply writes them asynchronously.
            p.edit()
                .putInt("nfCount", p.getInt("nfCount", 0) + 1)
                .putString("nfRecent", nu.toString())
                .apply()
        }
    }
}
