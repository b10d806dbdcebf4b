/*
 * Turns a device-owner app into a lockdown tool: it applies user restrictions and DNS settings,
 * starts the filter VPN, and suspends installed packages judged to be escape, remover or betting
 * apps. `isLocked` gates every action, so nothing changes unless this app is the device owner.
 * `apply` sets the policies once and then calls `enforceApps`. `enforceApps` and `enforceApp` both
 * decide through `isBlockedPkg`, so a full scan and a single-package check give the same answer.
 * `isRemover` is a separate, label-aware test that leaves system apps alone.
 */
package app.vellania

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.UserManager

object Lockdown {
    private val RESTRICTIONS = listOf(
        UserManager.DISALLOW_CONFIG_VPN,   // VPN ekleyip açmayı engelle
        UserManager.DISALLOW_CONFIG_PRIVATE_DNS, // DNS engelini elle açma
        UserManager.DISALLOW_DEBUGGING_FEATURES,
        UserManager.DISALLOW_SAFE_BOOT,
        UserManager.DISALLOW_FACTORY_RESET,  // fabrika ayarına dönüşü engelle
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_REMOVE_USER,
        UserManager.DISALLOW_USER_SWITCH
    )
    // DoH ayarı kapatılacak tarayıcılar.
    private val BROWSERS = listOf(
        "com.android.chrome", "com.chrome.beta", "com.chrome.dev", "com.chrome.canary",
        "com.microsoft.emmx", "com.brave.browser", "com.vivaldi.browser",
        "com.kiwibrowser.browser"
    )

    // Filtreyi atlatmaya yarayan kaçış uygulamaları (VPN, Tor, tarayıcılar);
    // kuruluysa askıya alınır.
    private val ESCAPE_APPS = setOf(
        "com.opera.browser", "com.opera.browser.beta", "com.opera.mini.native",
        "com.opera.gx", "com.opera.vpn", "com.aloha.browser",
        "org.torproject.torbrowser", "org.torproject.android", "com.psiphon3",
        "com.psiphon3.subscription", "info.guardianproject.orfox",
        "com.cloudflare.onedotonedotonedotone",          // Cloudflare WARP (VPN/bypass)
        "com.nordvpn.android", "com.expressvpn.vpn", "com.protonvpn.android",
        "free.vpn.unblock.proxy.turbovpn", "com.tunnelbear.android",
        "hotspotshield.android.vpn", "com.windscribe.vpn",
        "com.surfshark.vpnclient.android", "ch.protonvpn.android",
        // Firefox ailesi
        "org.mozilla.firefox", "org.mozilla.fenix", "org.mozilla.firefox_beta",
        "org.mozilla.focus"
    )

    // Cihaz yöneticisi / kaldırıcı / dondurucu uygulamalar
    // (kararlı paket adları). Bunlar da askıya alınır.
    val REMOVER_APPS = setOf(
        "moe.shizuku.privileged.api", "com.rosan.dhizuku", "me.piebridge.brevent",
        "rikka.appops", "com.rosan.installer.x", "io.github.muntashirakon.appmanager",
        "io.github.muntashirakon.appmanager.debug", "io.github.samolego.canta",
        "com.aistra.hail", "com.catchingnow.icebox", "com.oasisfeng.island",
        "com.oasisfeng.greenify", "com.jumobile.manager.systemapp",
        "com.rhythm.hexise.uninst", "com.rhythm.hexise.uninstaller",
        "com.byyoung.setting", "com.wuyr.dmifier", "com.afwsamples.testdpc",
        "com.ilyagl.devicepolicymanager",
        "com.owlike.uninstaller", "com.easyuninstaller", "com.saltdna.uninstaller",
        "com.apkpure.uninstaller", "com.droidrun.uninstaller"
    )
    // Ad + paket adı parçası kelimeleriyle de yakalıyoruz (yukarıda listede
    // olmayan yeni çıkan kaldırıcılar için)
    private val REMOVER_WORDS = listOf(
        "uninstall", "kaldirici", "kaldırıcı", "remover", "debloat",
        "appmanager", "app manager", "uygulama yöneticisi", "uygulama yoneticisi",
        "shizuku", "freezer", "dondurucu"
    )

    // Kumarhane/spor-bahis uygulamalarını da paketlerine bakarak engelle.
    private val BET_PKG_WORDS = listOf(
        "bahis","casino","kasino","iddaa","nesine","bilyoner",
        "misli","tuttur","birebin","poker","slot","roulette","rulet",
        "sportsbook","betting","gambl"
    )

    private fun dpm(c: Context): DevicePolicyManager =
        c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private fun admin(c: Context) = ComponentName(c, AdminReceiver::class.java)

    /**
     * Any exception from the policy service counts as not locked, so callers never throw here.
     */
    fun isLocked(c: Context) = try { dpm(c).isDeviceOwnerApp(c.packageName) } catch (e: Exception) { false }

    fun isRemover(c: Context, pkg: String): Boolean {
        val p = pkg.lowercase()
        // Matches the lowercased name against fixed entries first; the label lookup runs only for
        // names not already decided.
        if (p == c.packageName) return false
        // Kilitli değilken LADB'yi kaldırıcı sayma; kilitliyken kaldırıcıdır.
        if (p == "com.draco.ladb") return isLocked(c)
        if (p in REMOVER_APPS) return true
        // Adında/paketinde kaldırıcı kelimesi — SISTEM uygulamalarına DOKUNMA
        try {
            val ai = c.packageManager.getApplicationInfo(pkg, 0)
            // Kotlin's infix `and` binds tighter than `!=`, so this reads as a flag mask test;
            // preinstalled and updated system apps are never flagged by keyword.
            if (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                return false
            val label = c.packageManager.getApplicationLabel(ai).toString().lowercase()
            // Multi-word terms have their spaces removed for the package test. For example, "app
            // manager" becomes "appmanager", so a package like "x.appmanager.pro" matches even
            // when its label does not.
            return REMOVER_WORDS.any { label.contains(it) || p.contains(it.replace(" ", "")) }
        } catch (e: Exception) { return false }
    }

    /** Kısıtlamaları uygula, VPN'i başlat, uygulamaları tara. */
    fun apply(c: Context) {
        // Each policy call below has its own try, so a call the device rejects does not skip the
        // ones after it.
        if (!isLocked(c)) return
        val d = dpm(c); val a = admin(c)
        for (r in RESTRICTIONS) { try { d.addUserRestriction(a, r) } catch (e: Exception) {} }
        try { d.setUninstallBlocked(a, c.packageName, true) } catch (e: Exception) {}
        // Özel DNS'i otomatik (opportunistic) moda al
        try { d.setGlobalPrivateDnsModeOpportunistic(a) } catch (e: Exception) {}
        // Her zaman açık VPN, kilitleme modu olmadan
        try { d.setAlwaysOnVpnPackage(a, c.packageName, false) } catch (e: Exception) {}
        // Tarayıcılarda DoH'u kapat, gömülü DNS istemcisini açık tut.
        for (b in BROWSERS) {
            try {
                // These are managed-configuration keys sent to each listed browser package;
                // packages that are not installed simply keep the stored bundle.
                val bundle = Bundle().apply {
                    putString("DnsOverHttpsMode", "off")
                    putBoolean("BuiltInDnsClientEnabled", true)
                }
                d.setApplicationRestrictions(a, b, bundle)
            } catch (e: Exception) {}
        }
        // Stores the lock time in milliseconds under "lockedAt". This runs only after the policies
        // have been attempted and before the VPN starts and apps are scanned.
        c.getSharedPreferences("vellania", Context.MODE_PRIVATE)
            .edit().putLong("lockedAt", System.currentTimeMillis()).apply()
        FilterVpn.start(c)
        enforceApps(c)
    }

    /** Paket engellenmeli mi (kaçış, kaldırıcı, bahis)? Tam tarama ve
     *  tek uygulama kontrolü aynı kararı versin diye buradan geçer. */
    fun isBlockedPkg(pkg: String): Boolean {
        // This compares the literal package name, while `isRemover` compares against
        // `c.packageName`.
        if (pkg == "app.vellania") return false
        if (pkg in ESCAPE_APPS) return true
        val p = pkg.lowercase()
        // The package name is lowercased before the remover and keyword checks, but the escape set
        // above is matched on the raw name.
        if (p in REMOVER_APPS || p == "com.draco.ladb") return true
        if (BET_PKG_WORDS.any { p.contains(it) }) return true
        val parts = p.split('.')
        for (w in parts) {
            // Every dot-separated segment is tried as a "segment.app" domain, but only segments of
            // five or more characters count. For example, "com.foobar.android" tests "foobar.app"
            // and "android.app", while "com" is ignored.
            if (Blocklist.blocked("$w.app") && w.length >= 5) return true
        }
        return false
    }

    /** Engellenen kurulu uygulamaları (bahis/kumarhane/VPN/kaldırıcı) suspend et. */
    fun enforceApps(c: Context) {
        if (!isLocked(c)) return
        // `Blocklist.ensure` runs before `isBlockedPkg`, because `isBlockedPkg` queries
        // `Blocklist.blocked`.
        Blocklist.ensure(c)
        val pm: PackageManager = c.packageManager
        // If the app list fails, it is treated as empty, so nothing gets suspended.
        val all = try { pm.getInstalledApplications(0).map { it.packageName } } catch (e: Exception) { emptyList() }
        val targets = all.filter { isBlockedPkg(it) }
        // Returning here skips a policy call with an empty array.
        if (targets.isEmpty()) return
        // All targets are suspended in one call. Packages that are already suspended are passed
        // again, which simply reasserts their state.
        try { dpm(c).setPackagesSuspended(admin(c), targets.toTypedArray(), true) } catch (e: Exception) {}
    }

    /** Tek uygulamayı suspend et. */
    fun enforceApp(c: Context, pkg: String) {
        if (!isLocked(c)) return
        Blocklist.ensure(c)
        if (!isBlockedPkg(pkg)) return
        try { dpm(c).setPackagesSuspended(admin(c), arrayOf(pkg), true) } catch (e: Exception) {}
    }

    /**
     * Counts every installed package that is currently suspended, including ones this code did not
     * choose. It returns 0 when not locked or when listing fails, and a per-package error counts
     * as not suspended.
     */
    fun suspendedCount(c: Context): Int {
        if (!isLocked(c)) return 0
        val d = dpm(c); val a = admin(c); val pm = c.packageManager
        return try {
            pm.getInstalledApplications(0).count {
                try { d.isPackageSuspended(a, it.packageName) } catch (e: Exception) { false }
            }
        } catch (e: Exception) { 0 }
    }
}
