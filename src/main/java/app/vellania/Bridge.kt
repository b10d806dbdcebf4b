/*
 * Exposes the app's native functions to the page in a WebView through @JavascriptInterface
 * methods, and all of them share one private preferences file, "vellania". Getters answer at once
 * with a value or a JSON string. Network and DNS work (api, activate, selfTest) runs on new
 * threads and reports back by evaluating script through activity.js or by calling notifyJs.
 * Intents that open system screens are started through runOnUiThread. Stopping or switching off a
 * filter is refused while lockdown, GuardService protection or a future commitEnd is in force, and
 * the commitment setters can only push commitEnd later.
 */
package app.vellania

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface

import java.net.InetAddress

import org.json.JSONArray
import org.json.JSONObject

/**
 * WebView'e açılan JavaScript köprüsü.
 */
class Bridge(private val activity: MainActivity) {

    /**
     * Declared as a getter, so every use fetches the preferences from the activity again instead
     * of holding an instance.
     */
    private val p: SharedPreferences get() = activity.getSharedPreferences("vellania", Context.MODE_PRIVATE)
    private fun now() = System.currentTimeMillis()

    private fun reply(cb: String, code: Int, txt: String) {
        // Both the callback id and the text go through JSONObject.quote, so any string becomes a
        // valid JS literal. The leading window.__api&& makes the call a no-op when the page has
        // not defined the handler.
        activity.js("window.__api&&window.__api(" + JSONObject.quote(cb) + "," + code + "," + JSONObject.quote(txt) + ")")
    }

    @JavascriptInterface
    fun api(action: String, body: String, cb: String) {
        // The action must be 2 to 20 lowercase ASCII letters and the body at most 8000 chars;
        // otherwise the callback gets code 0 and empty text, with no request made. "sync" passes,
        // but "get_list" fails on the underscore.
        if (!action.matches(Regex("[a-z]{2,20}")) || body.length > 8000) { reply(cb, 0, ""); return }
        Thread({
            // The pair from postRaw is forwarded as (status code, response text).
            val r = ServerSync.postRaw("api.php?a=$action", body)
            reply(cb, r.first, r.second)
        }, "gagux-api").start()
    }

    @JavascriptInterface
    fun setVerses(json: String) {
        // Payloads over 120000 chars are dropped silently. The JSON is stored only if
        // Verses.parseJson yields at least one entry, so an unparsable list never overwrites the
        // saved one.
        if (json.length > 120_000) return
        if (Verses.parseJson(json).isNotEmpty()) p.edit().putString(Verses.KEY, json).apply()
    }

    @JavascriptInterface
    fun activate(key: String, cb: String) {
        Thread({
            // If fetching the token fails, the error is swallowed and an empty token is sent
            // instead.
            var t = ""; try { t = ServerSync.ensureToken(activity) } catch (_: Exception) {}
            val body = org.json.JSONObject().put("key", key.take(40))
                .put("dev", License.devId(activity)).put("token", t).toString()
            val r = ServerSync.postRaw("api.php?a=license", body)
            // Only a 200 reply whose JSON has ok set to true saves a key, and it saves the key
            // returned by the server, not the typed one. Parse errors are ignored, and the raw
            // reply still reaches the callback.
            if (r.first == 200) try {
                val o = org.json.JSONObject(r.second)
                if (o.optBoolean("ok")) License.save(activity, o.optString("key"))
            } catch (_: Exception) {}
            reply(cb, r.first, r.second)
        }, "gagux-license").start()
    }

    @JavascriptInterface
    fun licenseKey(): String = License.key(activity)

    @JavascriptInterface
    fun appVersion(): String = try {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // Any failure here, such as a missing package entry, yields "{}" instead of throwing into
        // the page.
        JSONObject().put("name", pi.versionName).put("code", pi.longVersionCode).toString()
    } catch (_: Exception) { "{}" }

    @JavascriptInterface
    fun canInstall(): Boolean = Updater.canInstall(activity)

    @JavascriptInterface
    fun openInstallPermission() = Updater.openInstallPermission(activity)

    @JavascriptInterface
    fun update(url: String) {
        // Progress percentages go to window.__upd. Completion calls window.__updDone with null on
        // success or with the quoted error text.
        Updater.run(
            activity, url,
            { pct: Int -> activity.js("window.__upd&&window.__upd($pct)") },
            { err: String? -> activity.js("window.__updDone&&window.__updDone(" + (if (err == null) "null" else JSONObject.quote(err)) + ")") }
        )
    }

    /**
     * Both filter switches default to on when never written. nfRecent is kept as a JSON array
     * string and parsed back here.
     */
    @JavascriptInterface
    fun filterInfo(): String = JSONObject()
        .put("nfGranted", NotifFilter.isEnabled(activity))
        .put("nfOn", p.getBoolean("nfOn", true))
        .put("nfCount", p.getInt("nfCount", 0))
        .put("nfRecent", JSONArray(p.getString("nfRecent", "[]") ?: "[]"))
        .put("sfOn", p.getBoolean("sfOn", true))
        .put("sfCount", p.getInt("sfCount", 0))
        .put("acc", GuardService.isEnabled(activity))
        .put("protected", GuardService.protectedNow(activity))
        .toString()

    /** Koruyucular (bildirim/içerik filtresi) — koruma açıkken kapatılamaz. */
    @JavascriptInterface
    fun setFilter(which: String, on: Boolean): Boolean {
        // Turning a filter off is refused while GuardService reports protection, but turning one
        // on always succeeds. Any value of which other than "nf" writes sfOn.
        if (!on && GuardService.protectedNow(activity)) return false
        p.edit().putBoolean(if (which == "nf") "nfOn" else "sfOn", on).apply()
        return true
    }

    @JavascriptInterface
    fun openNotifAccess() = activity.runOnUiThread {
        try {
            // On API 30 and later, this opens the detail page for NotifFilter's component. If that
            // throws, or on older versions, it falls back to the general listener list.
            if (Build.VERSION.SDK_INT >= 30) {
                activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        NotifFilter.component(activity).flattenToString()))
            } else activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        } catch (_: Exception) {
            try { activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /** Sıfırlama işaretini bir kez okur ve siler. */
    @JavascriptInterface
    fun consumeReset(): Boolean {
        if (!p.getBoolean("webReset", false)) return false
        // Uses commit so the flag is gone before true is returned, and a second call returns
        // false.
        p.edit().remove("webReset").commit()
        return true
    }

    @JavascriptInterface
    fun status(): String = JSONObject()
        .put("on", FilterVpn.running)
        .put("blocked", p.getInt("blocked", 0))
        .put("commitEnd", p.getLong("commitEnd", 0))
        .put("revokedAt", p.getLong("revokedAt", 0))
        .put("stoppedAt", p.getLong("stoppedAt", 0))
        .put("locked", Lockdown.isLocked(activity))
        .put("lockedAt", p.getLong("lockedAt", 0))
        .put("custom", JSONArray(p.getStringSet("custom", emptySet()) ?: emptySet<String>()))
        .toString()

    @JavascriptInterface
    fun recent(): String = p.getString("recent", "[]") ?: "[]"

    @JavascriptInterface
    fun start() = activity.runOnUiThread { activity.requestVpn() }

    /** Kilit ya da taahhüt sürerken durdurulamaz. */
    @JavascriptInterface
    fun stop(reason: String): Boolean {
        // Refused while locked or while commitEnd is still in the future. Otherwise the reason (up
        // to 500 chars) and the stop time are saved before the VPN stops and the page is
        // refreshed.
        if (Lockdown.isLocked(activity)) return false
        if (p.getLong("commitEnd", 0L) > now()) return false
        p.edit().putString("stopReason", reason.take(500)).putLong("stoppedAt", now()).apply()
        FilterVpn.stop(activity)
        activity.notifyJs()
        return true
    }

    @JavascriptInterface
    fun setCommitMin(min: Int): Long {
        // Minutes are clamped to 5..525600. For example, min=2 becomes 5, giving end = now +
        // 300000 ms. The stored end is only ever extended, and the later of the old and new ends
        // is returned.
        val cur = p.getLong("commitEnd", 0L); val end = now() + min.coerceIn(5, 525600) * 60_000L
        if (end > cur) p.edit().putLong("commitEnd", end).apply()
        return maxOf(cur, end)
    }

    @JavascriptInterface
    fun setCommit(days: Int): Long {
        val cur = p.getLong("commitEnd", 0L)
        // Days are clamped to 1..365, and multiplying by 1000L widens the result to Long. For
        // example, 7 days gives now + 604800000 ms. As with setCommitMin, a shorter value never
        // replaces a later end.
        val end = now() + days.coerceIn(1, 365) * 24 * 60 * 60 * 1000L
        if (end > cur) p.edit().putLong("commitEnd", end).apply()
        return maxOf(cur, end)
    }

    @JavascriptInterface
    fun addDomain(raw: String): Boolean {
        val d = raw.trim().lowercase()
            .removePrefix("https://").removePrefix("http://").removePrefix("www.")
            .substringBefore("/").substringBefore(":")
        // The result must contain a dot, be at most 253 chars and contain no whitespace.
        if (!d.contains('.') || d.length > 253 || d.any { it.isWhitespace() }) return false
        // The set from getStringSet is copied, because Android forbids modifying it. commit writes
        // synchronously, so Blocklist.load sees the new domain.
        val set = HashSet(p.getStringSet("custom", emptySet()) ?: emptySet())
        set.add(d); p.edit().putStringSet("custom", set).commit()
        Blocklist.load(activity)
        ServerSync.report(activity, d)
        return true
    }

    @JavascriptInterface
    fun listInfo(): String {
        // Makes sure the list is loaded before its counts are read.
        Blocklist.ensure(activity)
        return JSONObject()
            .put("domains", Blocklist.countDomains)
            .put("keywords", Blocklist.countKeywords)
            .put("patterns", Blocklist.countPatterns)
            .put("custom", (p.getStringSet("custom", emptySet()) ?: emptySet()).size)
            .put("updatedAt", p.getLong("listUpdatedAt", 0))
            .put("checkedAt", p.getLong("listCheckedAt", 0))
            .put("error", p.getString("listError", "") ?: "")
            .put("own", ListUpdater.OWN_LIST_URL.isNotBlank())
            .toString()
    }

    /**
     * Passes true to the updater and refreshes the page when the update finishes.
     */
    @JavascriptInterface
    fun updateList() { ListUpdater.update(activity, true) { activity.notifyJs() } }

    /** Koruma gerçekten çalışıyor mu? Bilinen yasak alan adlarını çöz; çözülürse koruma yok demektir. */
    @JavascriptInterface
    fun selfTest() {
        Thread({
            // If any known blocked host resolves, filtering is judged not to work, which is why
            // blocked is stored negated. net separately checks that ordinary lookups succeed.
            val blocked = listOf("www.bet365.com", "www.888casino.com", "www.pokerstars.com")
                .any { resolves(it) }
            val net = resolves("www.google.com")
            // The private DNS mode is recorded too, since it can affect how lookups are routed; a
            // read failure gives "".
            var dns = ""; try { dns = Settings.Global.getString(activity.contentResolver, "private_dns_mode") ?: "" } catch (_: Exception) {}
            p.edit().putString("selfTest", JSONObject()
                .put("t", now()).put("blocked", !blocked).put("net", net)
                .put("vpn", FilterVpn.running).put("dnsMode", dns).toString()).apply()
            activity.notifyJs()
        }, "gagux-test").start()
    }

    private fun resolves(host: String): Boolean = try {
        // Any lookup error, including an unknown host, counts as not resolving.
        InetAddress.getAllByName(host).isNotEmpty()
    } catch (_: Exception) { false }

    @JavascriptInterface
    fun selfTestResult(): String = p.getString("selfTest", "{}") ?: "{}"

    @JavascriptInterface
    fun guardInfo(): String = JSONObject()
        .put("acc", GuardService.isEnabled(activity))
        .put("self", GuardService.canSelfEnable(activity))
        .put("admin", (activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager).let { dpm ->
            try {
                // If the admin check throws, it is reported as false.
                dpm.isAdminActive(ComponentName(activity, AdminReceiver::class.java))
            } catch (_: Exception) { false }
        })
        .put("protected", GuardService.protectedNow(activity))
        .put("dnsMode", try {
                // Both private DNS fields fall back to "" when unset or unreadable.
                Settings.Global.getString(activity.contentResolver, "private_dns_mode") ?: ""
            } catch (_: Exception) { "" })
        .put("dnsHost", try {
                Settings.Global.getString(activity.contentResolver, "private_dns_specifier") ?: ""
            } catch (_: Exception) { "" })
        .toString()

    @JavascriptInterface
    fun requestAdmin() = activity.runOnUiThread {
        try {
            // Asks the user to activate AdminReceiver as device admin, showing the given
            // explanation text.
            activity.startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(activity, AdminReceiver::class.java))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    "Gagux'un telefonundan silinmesini engeller. Taahhüt sürerken bu yetki kaldırılamaz."))
        } catch (_: Exception) {}
    }

    /** Erişilebilirlik Ayarları'nı aç. */
    @JavascriptInterface
    fun openAccSettings() = activity.runOnUiThread {
        try { activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) } catch (_: Exception) {}
    }

    /** Uygulama bilgisi ekranını aç. */
    @JavascriptInterface
    fun openAppInfo() = activity.runOnUiThread {
        try {
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.packageName)))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun openDnsSettings() = activity.runOnUiThread {
        // Opens the private DNS screen by action string and falls back to wireless settings if no
        // activity handles it.
        try { activity.startActivity(Intent("android.settings.PRIVATE_DNS_SETTINGS")) }
        catch (_: Exception) { try { activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } catch (_: Exception) {} }
    }

    /** Sunucu senkron durumu. */
    @JavascriptInterface
    fun serverInfo(): String = ServerSync.info(activity)

    @JavascriptInterface
    fun setServer(on: Boolean) = ServerSync.setEnabled(activity, on)

    /** Hemen senkronla; bitince sayfaya haber ver. */
    @JavascriptInterface
    fun syncNow() = ServerSync.sync(activity, true) { activity.notifyJs() }

    /** Gelen istekleri okundu say. */
    @JavascriptInterface
    fun markRead() = ServerSync.markRead(activity)

    /** WebView'den gelen istatistik JSON'unu sakla. */
    @JavascriptInterface
    fun syncStats(json: String) {
        // Stats JSON is stored only when shorter than 2000 chars; longer input is ignored without
        // notice.
        if (json.length < 2000) p.edit().putString("statsJson", json).apply()
    }

    @JavascriptInterface
    fun block() {
        // Acts only during an active commitment. The first blockedAt is kept, and later calls
        // never overwrite it.
        if (p.getLong("commitEnd", 0) <= now()) return
        if (p.getLong("blockedAt", 0) == 0L) p.edit().putLong("blockedAt", now()).apply()
    }

    @JavascriptInterface
    fun isBlocked(): Boolean = Prefs.blocked(activity)

    /**
     * Returns commitEnd only while Prefs.blocked is true, otherwise 0.
     */
    @JavascriptInterface
    fun blockedUntil(): Long = if (Prefs.blocked(activity)) p.getLong("commitEnd", 0) else 0L

    /** Sistem paylaş sayfasını aç. */
    @JavascriptInterface
    fun share(text: String) = activity.runOnUiThread {
        try {
            // The shared text is cut to 2000 chars and sent through a chooser titled "Paylaş".
            activity.startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.take(2000)),
                "Paylaş"))
        } catch (_: Exception) {}
    }

    @JavascriptInterface
    fun setReminders(json: String) = Reminders.save(activity, json)

    /**
     * The why argument is ignored; a reminder is shown at once.
     */
    @JavascriptInterface
    fun testReminder(@Suppress("UNUSED_PARAMETER") why: String) = Reminders.show(activity)

    @JavascriptInterface
    fun askNotif() = activity.runOnUiThread { activity.askNotifPermission() }

    // ─── Sertleştirme durumu ──────────────────────────────────────────────────
    @JavascriptInterface fun suspendedApps(): Int = Lockdown.suspendedCount(activity)

    /**
     * A fixed shell command naming this package's AdminReceiver, returned as text for the page to
     * display. This code never runs it.
     */
    @JavascriptInterface
    fun ownerCommand(): String =
        "dpm set-device-owner app.vellania/.AdminReceiver"

    @JavascriptInterface
    fun openVpnSettings() = activity.runOnUiThread {
        try { activity.startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) } catch (_: Exception) {}
    }

    /**
     * Constant true, so the page can call it to tell that the native bridge is present.
     */
    @JavascriptInterface fun isNative(): Boolean = true
}
