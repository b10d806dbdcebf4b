/*
 * Hosts one WebView that shows the bundled web UI from the app's assets under a virtual https
 * host, and exposes native actions to page script through a bridge named "Native". On creation it
 * runs a one-time reset first, then builds and locks down the WebView, loads index.html with an
 * optional route fragment, and schedules reminders. Each resume re-checks the guard and
 * notification filter, updates and syncs lists, syncs with the server, reapplies lockdown and
 * restarts the VPN while a commitment is running. Native events reach the page through notifyJs,
 * which calls window.onNative after a short delay.
 */
package app.vellania

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewAssetLoader

class MainActivity : Activity() {

    companion object {
        /**
         * Request code that onActivityResult matches before starting the VPN once the user has
         * consented.
         */
        const val REQ_VPN = 7
        const val REQ_NOTIF = 9
        /** Bir kez çalışan sıfırlamanın anahtarı. Değiştirirsen
         *  bir kez daha uygulanır. */
        const val RESET_KEY = "reset_2026_12_13"
    }

    private var web: WebView? = null
    /**
     * Must match the asset loader's domain; shouldOverrideUrlLoading keeps only https pages on
     * this host inside the WebView.
     */
    val host = "appassets.androidplatform.net"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.parseColor("#07070B")
        window.navigationBarColor = Color.parseColor("#07070B")
        // Runs before the WebView is created, so the page loads only after any stored web data has
        // been cleared.
        oneTimeReset()

        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        web = WebView(this).also { w ->
            w.setBackgroundColor(Color.parseColor("#07070B"))
            window.setBackgroundDrawable(ColorDrawable(Color.parseColor("#07070B")))
            setContentView(w)

            with(w.settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                // File and content URLs are off because every page file comes through the asset
                // loader instead.
                allowFileAccess = false
                allowContentAccess = false
                setGeolocationEnabled(false)
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
            }
            // Page script reaches the bridge as window.Native; the bridge receives this activity.
            w.addJavascriptInterface(Bridge(this), "Native")
            w.webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView, request: WebResourceRequest
                ): WebResourceResponse? = loader.shouldInterceptRequest(request.url)

                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    val u = request.url
                    // Returning false keeps navigation to the app's own pages inside the WebView.
                    if (u.scheme == "https" && u.host == host) return false
                    // Other https, tel and mailto links open in an outside app, and failures such
                    // as no handler are swallowed; any other scheme is dropped, since the method
                    // returns true for all of them.
                    if (u.scheme in setOf("https", "tel", "mailto")) {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, u)
                                .addCategory(Intent.CATEGORY_BROWSABLE))
                        } catch (_: Exception) {}
                    }
                    return true
                }
            }
            // Only 1 to 16 lowercase ASCII letters pass: "stats" loads index.html#stats, while
            // "Stats" or "a1" loads index.html with no fragment.
            val hash = intent?.getStringExtra("hash")
                ?.takeIf { it.matches(Regex("^[a-z]{1,16}$")) }
            w.loadUrl("https://$host/assets/index.html" +
                (hash?.let { "#$it" } ?: ""))
        }
        Reminders.schedule(this)
    }

    /**
     * Bir kez çalışan sıfırlama: kilit yoksa yerel tercihleri, WebView
     * verilerini ve cihaz yöneticisi yetkisini temizler.
     */
    private fun oneTimeReset() {
        // The flag lives in its own preferences file, so clearing "vellania" below cannot erase it.
        val flag = getSharedPreferences("gagux_reset", MODE_PRIVATE)
        if (flag.getBoolean(RESET_KEY, false)) return
        // Önce "bitti" koy; sıfırlama yarıda kalsa da bir kez daha
        // denenmek yerine zararsız bir şekilde atlanır.
        flag.edit().putBoolean(RESET_KEY, true).commit()
        // The flag is already set, so under lockdown the reset is skipped for good rather than
        // postponed.
        if (Lockdown.isLocked(this)) return          // kilit varsa dokunma
        // 1) Yerel tercihler. commit() ile senkron yazılır.
        getSharedPreferences("vellania", MODE_PRIVATE).edit().clear().commit()
        // web tarafı için sıfırlama bayrağı bırak
        // Written after the clear, so this key survives and the page can detect that a reset
        // happened.
        getSharedPreferences("vellania", MODE_PRIVATE).edit().putBoolean("webReset", true).commit()
        // 2) WebView veri tabanı (localStorage, çerezler)
        try { WebStorage.getInstance().deleteAllData() }
        catch (_: Exception) {}
        try {
            CookieManager.getInstance().removeAllCookies(null)
        } catch (_: Exception) {}
        // 3) Cihaz yöneticisi
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE)
                as DevicePolicyManager
            val me = ComponentName(this, AdminReceiver::class.java)
            // Admin rights are removed only when this app is currently an active admin.
            if (dpm.isAdminActive(me)) dpm.removeActiveAdmin(me)
        } catch (_: Exception) {}
        // 4) Hatırlatıcıları yeniden planla
        Reminders.schedule(this)
    }

    fun requestVpn() {
        // prepare returns an Intent while the user has not yet consented; null means consent
        // exists, so the result path is called directly with RESULT_OK.
        val prep = VpnService.prepare(this)
        if (prep != null) startActivityForResult(prep, REQ_VPN)
        else onActivityResult(REQ_VPN, RESULT_OK, null)
    }

    @Deprecated("Activity result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The VPN starts only for the VPN request with RESULT_OK, but notifyJs runs for every
        // result so the page can refresh.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK)
            FilterVpn.start(this)
        notifyJs()
    }

    fun askNotifPermission() {
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Asked only on API 33 and up, where POST_NOTIFICATIONS is a runtime permission, and
            // only if it is not yet granted.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIF)
        }
    }

    fun js(code: String) {
        // WebView must be driven from the UI thread, and this method may be called from other
        // threads.
        runOnUiThread { web?.evaluateJavascript(code, null) }
    }

    fun notifyJs() {
        // Waits 700 ms, then calls onNative only if the page has defined it; each call schedules
        // its own run.
        web?.postDelayed({
            web?.evaluateJavascript("window.onNative&&window.onNative()", null)
        }, 700)
    }

    /**
     * pauseTimers is process-wide for all WebViews, so onResume must call resumeTimers to undo it.
     */
    override fun onPause() { super.onPause(); web?.let { it.onPause(); it.pauseTimers() } }
    override fun onResume() {
        super.onResume()
        web?.let { it.resumeTimers(); it.onResume() }
        GuardService.ensureEnabled(this)
        NotifFilter.ensureEnabled(this)
        ListUpdater.update(this)
        ListUpdater.syncOwnAsync(this)
        // notifyJs is passed as the callback, so the page refreshes again after the sync.
        ServerSync.sync(this) { notifyJs() }
        if (Lockdown.isLocked(this)) Lockdown.apply(this)
        // Taahhüt süresi sürüyorsa ve VPN durmuşsa yeniden başlat.
        val commitEnd = getSharedPreferences("vellania", MODE_PRIVATE)
            .getLong("commitEnd", 0)
        // commitEnd defaults to 0, so with no commitment stored this is false; prepare must return
        // null because consent cannot be requested here without UI.
        if (commitEnd > System.currentTimeMillis() && !FilterVpn.running &&
            VpnService.prepare(this) == null) FilterVpn.start(this)
        notifyJs()
    }

    /** Yeni intent'teki hash ile rotayı güncelle. */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.getStringExtra("hash")?.let { h ->
            web?.evaluateJavascript(
                "location.hash='${h.filter { it.isLetterOrDigit() }}'", null)
        }
    }

    @Deprecated("Back")
    override fun onBackPressed() {
        // Back walks the WebView history first; only at its start does the activity handle it.
        if (web?.canGoBack() == true) web?.goBack() else super.onBackPressed()
    }
}
