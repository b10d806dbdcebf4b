package app.vellania

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebResourceRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.StubServer

/** The start, the page and its bridge, verses and reminders, and the settings openers. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    private fun get(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame(): Boolean = true
        override fun isRedirect(): Boolean = false
        override fun hasGesture(): Boolean = false
        override fun getMethod(): String = "GET"
        override fun getRequestHeaders(): MutableMap<String, String> = mutableMapOf()
    }

    @Test
    fun startResetsOnceLoadsThePageAndRestartsTheShieldDuringACommitment() {
        StubServer().start().use {
            prefs.edit().putInt("blocked", 5).commit()
            val first = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("hash", "stats")).setup().get()
            val web = webOf(first)
            assertEquals("https://appassets.androidplatform.net/assets/index.html#stats", shadowOf(web).lastLoadedUrl)
            val page = shadowOf(web).webViewClient.shouldInterceptRequest(web, get(shadowOf(web).lastLoadedUrl))!!
            assertEquals("text/html", page.mimeType)
            assertTrue(page.data.reader().readText().contains("Native.start()"))
            val bridge = shadowOf(web).getJavascriptInterface("Native") as Bridge
            assertEquals(0, JSONObject(bridge.status()).getInt("blocked"))
            assertTrue(bridge.consumeReset())
            assertFalse(bridge.consumeReset())
            waitFor("list check and sync") { prefs.getLong("listCheckedAt", 0) > 0 && prefs.getLong("srvLast", 0) > 0 }
            waitForAppThreads()

            bridge.setCommit(1)
            ShadowVpnService.setPrepareResult(null) // consent given earlier
            val again = Robolectric.buildActivity(MainActivity::class.java,
                Intent(app, MainActivity::class.java).putExtra("hash", "Stats")).setup().get()
            assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(webOf(again)).lastLoadedUrl)
            assertEquals(ComponentName(app, FilterVpn::class.java), shadowOf(again).nextStartedService.component)
            waitForAppThreads()
        }
    }

    @Test
    fun shieldStartsAfterVpnConsent() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val bridge = Bridge(activity)
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        bridge.start()
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MainActivity.REQ_VPN, asked.requestCode)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals(ComponentName(app, FilterVpn::class.java), shadowOf(activity).nextStartedService.component)
    }

    @Test
    fun pageReachesEveryBridgeCallAndDefinesTheCallbacks() {
        val page = app.assets.open("index.html").bufferedReader().readText()
        val calls = Bridge::class.java.declaredMethods
            .filter { it.isAnnotationPresent(android.webkit.JavascriptInterface::class.java) }.map { it.name }
        assertTrue(calls.size > 40)
        for (name in calls) assertTrue(name, page.contains("Native.$name("))
        for (cb in listOf("window.__api", "window.__upd", "window.__updDone", "window.onNative"))
            assertTrue(cb, Regex(Regex.escape(cb) + "\\s*=").containsMatchIn(page))
    }

    @Test
    fun versesRotateAndRemindersAlarmAndNotify() {
        val bridge = Bridge(Robolectric.buildActivity(MainActivity::class.java).create().get())
        assertTrue(Verses.all(app).none { it.first.startsWith("#") })
        bridge.setVerses("""[["a1","m1"],["a2","m2"],["a3","m3"]]""")
        bridge.setVerses("""[["", "boş"]]""")
        val pass = (1..3).map { Verses.next(app)!!.first }
        assertEquals(setOf("a1", "a2", "a3"), pass.toSet())
        assertTrue(Verses.next(app)!!.first != pass.last())

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        bridge.setReminders("""{"on":true,"times":["09:00","25:00","21:30","x"]}""")
        assertEquals(2, alarms.scheduledAlarms.size)
        val nm = app.getSystemService(NotificationManager::class.java)
        bridge.testReminder("deneme")
        assertEquals(0, shadowOf(nm).allNotifications.size)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        alarms.fireAlarm(alarms.scheduledAlarms.first())
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val n = shadowOf(nm).allNotifications.single()
        assertTrue(n.extras.getString("android.title") in setOf("a1", "a2", "a3"))
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(n.contentIntent).savedIntent.component)
        bridge.setReminders("""{"on":false,"times":["09:00"]}""")
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun settingsOpenersAndSmallCalls() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val bridge = Bridge(activity)
        bridge.openVpnSettings()
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        bridge.openNotifAccess()
        assertEquals(NotifFilter.component(app).flattenToString(), shadowOf(activity).nextStartedActivity
            .getStringExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME"))
        bridge.openAppInfo()
        assertEquals(Uri.parse("package:app.vellania"), shadowOf(activity).nextStartedActivity.data)
        bridge.askNotif()
        assertNotNull(shadowOf(activity).lastRequestedPermission)
        assertEquals("1.0", JSONObject(bridge.appVersion()).getString("name"))
        assertFalse(JSONObject(bridge.guardInfo()).getBoolean("protected"))
    }
}
