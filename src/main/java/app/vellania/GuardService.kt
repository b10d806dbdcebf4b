package app.vellania

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast

class GuardService : AccessibilityService() {

    override fun onServiceConnected() {
        Blocklist.ensure(this)
    }

    private var lastHit = ""
    private var lastHitAt = 0L
    private var lastLeave = 0L

    private val urlBars = listOf(
        "com.android.chrome:id/url_bar", "com.chrome.beta:id/url_bar",
        "com.chrome.dev:id/url_bar", "com.microsoft.emmx:id/url_bar",
        "com.brave.browser:id/url_bar", "com.kiwibrowser.browser:id/url_bar",
        "com.vivaldi.browser:id/url_bar", "com.sec.android.app.sbrowser:id/location_bar_edit_text",
        "com.sec.android.app.sbrowser.beta:id/location_bar_edit_text",
        "org.mozilla.firefox:id/mozac_browser_toolbar_url_view",
        "org.mozilla.firefox:id/url_bar_title",
        "com.opera.browser:id/url_field", "com.opera.mini.native:id/url_field",
        "com.yandex.browser:id/bro_omnibar_address_title_text",
        "com.mi.globalbrowser:id/url",
        "com.duckduckgo.mobile.android:id/omnibarTextInput",
        "",
        "com.heytap.browser:id/url_bar"
    )

    private val settingsPkgs = setOf(
        "com.android.settings", "com.samsung.android.settings",
        "com.miui.securitycenter", "com.android.packageinstaller",
        "com.google.android.packageinstaller", "com.samsung.android.packageinstaller",
        "com.coloros.safecenter", "com.oplus.safecenter",
        "", "com.android.vpndialogs",
        "com.samsung.android.vpndialogs", "com.android.systemui.vpndialogs"
    )

    private val dangerWords = listOf(
        "kaldır", "uninstall", "durmaya zorla", "zorla durdur",
        "force stop", "", "disable",
        "deactivate", "verileri temizle", "clear data",
        "depolama alanını temizle", "clear storage", "izinler", "permissions",
        "", "battery", "arka plan", "background",
        "", "restrict", "", "sleep"
    )

    private val searchPkgs = setOf(
        "com.android.vending",                 // Play Store
        "com.google.android.googlequicksearchbox", // Google Uygulama/Google araması
        "com.sec.android.app.samsungapps",     // Samsung Galaxy Store
        "", "", "",
        "com.heytap.market", "com.oppo.market", "com.vivo.appstore",
        "com.aurora.store", "org.fdroid.fdroid", "com.apkpure.aegon", "com.uptodown"
    )

    // sistem arayüzü ve başlatıcılarda yalnızca yazı olayları işlenir
    private val quietPkgs = setOf(
        "com.android.systemui", "com.sec.android.app.launcher",
        "com.google.android.apps.nexuslauncher", "",
        "com.huawei.android.launcher", "com.oppo.launcher", "com.android.launcher3"
    )

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        val ev = e ?: return
        val pkg = ev.packageName?.toString() ?: return
        if (pkg == packageName) return

        // kalkan kapalıyken hiçbir olaya bakılmaz
        if (!FilterVpn.shieldActive(this)) return

        if (pkg in quietPkgs && ev.eventType != AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) return

        try {
            // Kilit modu: engelli bir bahis uygulaması açılırsa ana ekrana at
            if (ev.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && Lockdown.isBlockedPkg(pkg) && isBetPkg(pkg)) {
                block("uygulama: $pkg", home = true); return
            }
            // Koruma sürerken: Gagux'u kaldırabilecek bir araç açılırsa ana ekrana dön
            if (ev.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                && pkg !in settingsPkgs && protectedNow(this) && Lockdown.isRemover(this, pkg)) {
                performGlobalAction(GLOBAL_ACTION_HOME)
                toast("Sözün sürüyor kardeşim. Bu araç şu an açılmaz."); return
            }
            // yazılan metni denetle
            if (ev.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED && pkg !in keyboardSafe) {
                if (checkTyped(ev, pkg)) return
            }
            if (pkg !in settingsPkgs && !pkg.contains("vpndialogs")) {
                if (pkg in searchPkgs) { checkSearch(ev); return } // mağaza/asistan aramaları
                if (urlBars.any { it.startsWith("$pkg:") }) {
                    checkBrowser(pkg)
                } else checkInAppBrowser(pkg)
            } else guardSettings(pkg)
        } catch (_: Exception) {}
    }

    private fun isBetPkg(pkg: String): Boolean {
        val p = pkg.lowercase()
        val hit = listOf("bahis", "casino", "kasino", "", "nesine", "bilyoner",
            "misli", "tuttur", "birebin", "poker", "slot", "betting", "gambl")
        if (hit.any { p.contains(it) }) return true
        // paket adındaki parçalar engelli alan adına karşılık mı
        return p.split(*charArrayOf()).any { it.length >= 5 && Blocklist.blocked("$it.app") }
    }

    private fun checkBrowser(pkg: String) {
        val root = rootInActiveWindow ?: return
        for (id in urlBars) {
            if (!id.startsWith("$pkg:")) continue
            val nodes = root.findAccessibilityNodeInfosByViewId(id) ?: continue
            for (n in nodes) {
                val text = n.text?.toString()?.trim().orEmpty()
                if (text.isEmpty()) continue
                if (n.isFocused) continue  // kullanıcı hâlâ yazıyorsa dokunma
                val host = hostOf(text)
                if (host != null && Blocklist.blocked(host)) { block(host); return }
                if (host == null && Blocklist.textHit(text)) { block("arama: $text"); return }
            }
        }
    }

    private val lastScan = HashMap<String, Long>()
    private val HOSTRX = Regex("")
    // bu paketlerde yazı denetimi yapılmaz
    private val keyboardSafe = setOf("com.android.systemui")
    // WebView açan sohbet + sosyal uygulamalar daha sık taranır (800 ms, diğerleri 3 sn)
    private val webApps = setOf(
        "org.telegram.messenger", "org.telegram.messenger.web", "org.thunderdog.challegram",
        "com.instagram.android", "com.whatsapp", "com.whatsapp.w4b", "com.facebook.katana",
        "com.facebook.lite", "com.facebook.orca", "com.twitter.android",
        "", "com.ss.android.ugc.trill",
        "com.snapchat.android", "com.discord", "com.reddit.frontpage", "com.google.android.gm",
        "com.linkedin.android", "com.pinterest", "jp.naver.line.android", "com.viber.voip",
        "com.google.android.youtube", "com.google.android.apps.messaging",
        "com.samsung.android.messaging", "com.google.android.googlequicksearchbox",
        "org.thoughtcrime.securesms"
    )

    private fun checkInAppBrowser(pkg: String) {
        val now = System.currentTimeMillis()
        val gap = if (pkg in webApps) 800L else 3000L
        if (now - (lastScan[pkg] ?: 0L) < gap) return
        lastScan[pkg] = now
        val root = rootInActiveWindow ?: return
        // tek inişte hem web görünümlerini hem yazıları topla (çift yürüyüş pahalı)
        val webs = ArrayList<AccessibilityNodeInfo>()
        val all = ArrayList<Pair<String, Int>>()
        collect(root, webs, all, 0)
        if (webs.isEmpty()) return  // WebView yoksa taramayız
        // üst çubuk = WebView'ün tepesi ile ekranın üst çeyreği (hangisi daha büyükse).
        val h = resources.displayMetrics.heightPixels
        val topBand = h / 4
        var shown: String? = null
        val r = Rect()
        val cand = ArrayList<String>()
        for (n in webs) {
            n.text?.toString()?.let { cand.add(it) }
            n.contentDescription?.toString()?.let { cand.add(it) }
            n.getBoundsInScreen(r)
            val band = maxOf(r.top, topBand) + 8
            all.forEach { (t, y) -> if (y < band) cand.add(t) }
        }
        for (c in cand) {
            HOSTRX.findAll(c).forEach { m ->
                val host = m.value.lowercase().removePrefix("")
                if (Blocklist.blocked(host)) { block(host); return }
                // ilk görülen alan adı, kalıp tutarsa öğrenilmek üzere saklanır
                if (shown == null && !host.endsWith("telegram.org")
                    && !host.endsWith("")) shown = host
            }
        }
        // metin kalıp tutarsa: görülen alan adını öğren ve engelle
        for (c in cand) {
            if (c.length !in 3..300) continue
            if (Blocklist.textHit(c) || Blocklist.triggerHit(c)) {
                shown?.let { learn(it) }
                block(shown ?: ("" + c.take(40)))
                return
            }
        }
    }

    private fun collect(
        n: AccessibilityNodeInfo?, webs: MutableList<AccessibilityNodeInfo>,
        all: MutableList<Pair<String, Int>>, depth: Int
    ) {
        // WebView düğümlerini ve ekrandaki yazıları üst konumlarıyla topla
        if (n == null || depth > 28 || all.size > 250) return
        val cls = n.className?.toString() ?: ""
        if (cls.contains("WebView")) { webs.add(n); return } // içine inilmez
        (n.text ?: n.contentDescription)?.toString()?.let {
            if (it.isNotBlank() && it.length < 300) {
                val b = Rect(); n.getBoundsInScreen(b)
                all.add(it to b.top)
            }
        }
        for (i in 0 until n.childCount) collect(n.getChild(i), webs, all, depth + 1)
    }

    // bulunan alan adını kalıcı listeye işle ve bildir
    private fun learn(host: String) {
        try {
            val p = getSharedPreferences("vellania", MODE_PRIVATE)
            val set = HashSet(p.getStringSet("custom", emptySet()) ?: emptySet())
            if (set.add(host)) {
                p.edit().putStringSet("custom", set).apply()
                Blocklist.load(this)
                ServerSync.report(this, host)
            }
        } catch (_: Exception) {}
    }

    // yazılan metin tetikleyici kalıba uyarsa kutuyu temizle ve engelle
    private fun checkTyped(e: AccessibilityEvent, pkg: String): Boolean {
        val p = getSharedPreferences("vellania", MODE_PRIVATE)
        if (!p.getBoolean("", true)) return false
        if (e.isPassword) return false                 // güvenli alanlar asla izlenmez
        val t = e.text?.joinToString(" ") ?: ""
        if (t.isNotBlank() && Blocklist.triggerHit(t)) {
            e.source?.let { clear(it) }
            if (System.currentTimeMillis() - lastHitAt > 4000)  // aynı kaçakçı tekrarlarını sayma
                p.edit().putInt("sfCount", p.getInt("sfCount", 0) + 1).apply()
            block("" + pkg, home = true); return true
        }
        return false
    }

    private fun checkSearch(e: AccessibilityEvent) {
        val p = getSharedPreferences("vellania", MODE_PRIVATE)
        if (!p.getBoolean("", true)) return
        // yazı yeni geldiyse önce onu bak
        val typed = if (e.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
            e.text?.joinToString(" ") ?: "" else ""
        if (typed.isNotBlank() && Blocklist.triggerHit(typed)) {
            e.source?.let { clear(it) }; searchBlock(typed); return
        }
        // aranan yazı hâlâ ekranda duruyor mu
        val root = rootInActiveWindow ?: return
        val nodes = ArrayList<AccessibilityNodeInfo>()
        findSearch(root, nodes, 0)
        for (n in nodes) {
            val t = n.text?.toString() ?: ""
            if (t.isNotBlank() && Blocklist.triggerHit(t)) {
                if (n.isEditable) clear(n)
                searchBlock(t); return
            }
        }
    }

    private fun findSearch(n: AccessibilityNodeInfo?, out: MutableList<AccessibilityNodeInfo>, depth: Int) {
        if (n == null || depth > 30 || out.size > 40) return
        val id = (n.viewIdResourceName ?: "").lowercase()
        if (n.isEditable || id.contains("search") || id.contains("query")
            || id.endsWith("title") || id.contains("app_name")) out.add(n)
        for (i in 0 until n.childCount) findSearch(n.getChild(i), out, depth + 1)
    }

    private fun clear(n: AccessibilityNodeInfo): Boolean = try {
        val a = Bundle()
        a.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, "")
        n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, a)
    } catch (_: Exception) { false }

    private fun searchBlock(t: String) {
        val p = getSharedPreferences("vellania", MODE_PRIVATE)
        if (System.currentTimeMillis() - lastHitAt > 4000)
            p.edit().putInt("sfCount", p.getInt("sfCount", 0) + 1).apply()
        block("arama: ${t.take(60)}")
    }

    private fun hostOf(t: String): String? {
        var s = t.lowercase()
            .removePrefix("https://").removePrefix("http://").removePrefix("")
        if (' ' in s) return null
        s = s.substringBefore('/').substringBefore('?').substringBefore('#').substringBefore(':')
        return if (s.contains('.') && s.length in 4..253) s else null
    }

    private fun guardSettings(pkg: String) {
        if (!protectedNow(this)) return
        if (pkg.contains("vpndialogs")) {
            leave("Sözün sürüyor kardeşim. VPN kapanmaz."); return
        }
        val root = rootInActiveWindow ?: return
        val texts = ArrayList<String>()
        collect(root, texts, 0)
        val joined = texts.joinToString(" ").lowercase()
        val us = "gagux" in joined || "app.vellania" in joined

        // bizim VPN profilimizin ayar sayfası
        val alwaysOn = us && listOf(
            "her zaman açık", "always-on",
            "", "",
            "vpn profili", "",
            "disconnect", "unut", "forget"
        ).any { it in joined }
        // özel DNS değişimi koruma koltuğunu boşaltmış olurdu
        val privateDns = "özel dns" in joined || "private dns" in joined
        // uygulamamızın her türden "durdur/kapat" komutu yasak
        val ourStop = us && (
            "içerik kaydedilmez" in joined || "hiçbir yere gönderilmez" in joined
            || "kısayol" in joined || "shortcut" in joined
            || "durdurulsun" in joined || "stop " in joined
            || "kapatılsın" in joined || "turn off" in joined)
        // cihaz yöneticisi yetkisi kaldırılırsa yol açık kalıyor → silinebilir olur
        val adminOff = us && ("cihaz yönetici" in joined
            || "device admin" in joined || "yönetici uygulama" in joined)
        // bildirim okuma yetkisi iptal edilirse mesaj filtresi kör kalıyor
        val notifAccessOff = us && NotifFilter.isEnabled(this) && listOf(
            "bildirim erişim", "notification access",
            "bildirimleri oku", "read notifications", "bildirim okuma")
            .any { it in joined } && listOf("", "allow", "kapat", "turn off", "").any { it in joined }
        // fabrika sıfırlama adımına girilirse durdur
        val resetFlow = RESET_WORDS.any { it in joined }

        when {
            resetFlow -> leave("Sözün sürüyor kardeşim. Telefon sıfırlanmaz.")
            alwaysOn -> leave("Sözün sürüyor kardeşim. VPN ayarına giremezsin.")
            privateDns -> leave("Sözün sürüyor kardeşim. Özel DNS değişmez.")
            ourStop -> leave("Sözün sürüyor kardeşim. Buraya giremezsin.")
            adminOff -> leave("Sözün sürüyor kardeşim. Gagux silinmez.")
            notifAccessOff -> leave("Sözün sürüyor kardeşim. Mesaj filtresi kapanmaz.")
            us -> {
                // bizim sayfa: yıkıcı düğümler varsa çık
                if (dangerWords.any { it in joined })
                    leave("Sözün sürüyor kardeşim. Gagux kapanmaz.")
            }
            else -> {}
        }
    }

    private fun leave(msg: String) {
        performGlobalAction(GLOBAL_ACTION_BACK)
        performGlobalAction(GLOBAL_ACTION_HOME)
        val nowT = System.currentTimeMillis()
        if (nowT - lastLeave > 3000) { lastLeave = nowT; toast(msg) }
    }

    private fun collect(n: AccessibilityNodeInfo?, out: MutableList<String>, depth: Int) {
        if (n == null || depth > 25 || out.size > 400) return
        n.text?.let { out.add(it.toString()) }
        n.contentDescription?.let { out.add(it.toString()) }
        for (i in 0 until n.childCount) collect(n.getChild(i), out, depth + 1)
    }

    private fun block(what: String, home: Boolean = false) {
        val nowBlock = System.currentTimeMillis()
        // aynı hedef 4 saniye içinde tekrar engellenmez
        if (what == lastHit && nowBlock - lastHitAt < 4_000) return
        lastHit = what; lastHitAt = nowBlock
        BlockLog.record(this, what.removePrefix("arama: ").take(80))
        if (home) performGlobalAction(GLOBAL_ACTION_HOME)
        else performGlobalAction(GLOBAL_ACTION_BACK)
        try {
            startActivity(
                Intent(this, BlockedActivity::class.java)
                    .putExtra("what", what)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (_: Exception) { toast("Bu kapıyı kapattım, kardeşim") }
    }

    private fun toast(t: String) {
        try { Toast.makeText(this, t, Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
    }

    override fun onInterrupt() {}

    companion object {
        private val RESET_WORDS = listOf(
            // TR
            "fabrika verilerine sıfırla", "fabrika ayarlarına sıfırla", "fabrika ayarlarına dön",
            "fabrika ayarları", "", "tüm ayarları sıfırla",
            "sıfırlama seçenekleri", "telefonu sıfırla", "",
            // EN
            "factory data reset", "factory reset", "erase all data",
            "reset all settings", "reset options", "reset phone",
            "fabrika sıfırlama", "verileri sil ve sıfırla"
        )

        fun component(c: Context) = ComponentName(c, GuardService::class.java)

        fun isEnabled(c: Context): Boolean {
            val list = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            val mine = component(c).flattenToString()
            return list.split(*charArrayOf()).any { it.equals(mine, true) || it.equals(component(c).flattenToShortString(), true) }
        }

        // her iki kapı da: taahhüt süresindeyken de koruma kapanamaz
        fun protectedNow(c: Context): Boolean =
            Lockdown.isLocked(c) ||
            c.getSharedPreferences("vellania", Context.MODE_PRIVATE)
                .getLong("commitEnd", 0) > System.currentTimeMillis()

        // WRITE_SECURE_SETTINGS verildiyse hizmet kendini açabilir
        fun canSelfEnable(c: Context): Boolean =
            c.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
                PackageManager.PERMISSION_GRANTED

        fun ensureEnabled(c: Context) {
            if (!canSelfEnable(c) || isEnabled(c)) return
            try {
                val mine = component(c).flattenToString()
                val cur = Settings.Secure.getString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
                val next = if (cur.isBlank()) mine else "$cur:$mine"
                Settings.Secure.putString(c.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, next)
                Settings.Secure.putInt(c.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            } catch (_: Exception) {}
        }
    }
}
