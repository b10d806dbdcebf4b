package app.vellania

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.app.Application
import android.app.Notification
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Process
import android.os.UserManager
import android.service.notification.StatusBarNotification
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The accessibility guard, the notification filter and the device-owner lockdown. */
@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    private fun commit() = prefs.edit().putLong("commitEnd", System.currentTimeMillis() + 60_000).commit()

    private fun event(type: Int, pkg: String, typed: String? = null) = AccessibilityEvent.obtain(type).apply {
        packageName = pkg; typed?.let { text.add(it) }
    }

    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg } })

    /** Made and connected as the system does once the user enables the service. */
    private fun guard() = Robolectric.setupService(GuardService::class.java).also {
        GuardService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    @Test
    fun guardSendsBetAppHomeAndShowsBlockedScreen() {
        val guard = guard()
        val open = event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.casino.slots")
        guard.onAccessibilityEvent(open)
        assertNull("shield off: no event is looked at", shadowOf(app).nextStartedActivity)
        commit()
        guard.onAccessibilityEvent(open)
        guard.onAccessibilityEvent(open)
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(guard).globalActionsPerformed)
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, BlockedActivity::class.java), shown.component)
        assertEquals("uygulama: com.casino.slots", shown.getStringExtra("what"))
        assertEquals("uygulama: com.casino.slots", JSONArray(prefs.getString("recent", "[]")).getJSONObject(0).getString("d"))
        assertEquals(1, prefs.getInt("blocked", 0))
        val screen = Robolectric.buildActivity(BlockedActivity::class.java, shown).setup().get()
        val box = screen.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup
        assertTrue((0 until box.childCount).any { (box.getChildAt(it) as TextView).text == "uygulama: com.casino.slots" })
    }

    @Test
    fun guardReadsWebViewsTypedTextAndSettings() {
        commit()
        val guard = guard()
        guard.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, "com.whatsapp", "kumarhane"))
        assertEquals(1, prefs.getInt("sfCount", 0))
        assertEquals(listOf(GLOBAL_ACTION_HOME), shadowOf(guard).globalActionsPerformed)

        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { className = "android.webkit.WebView"; text = "Canlı casino bonusu" })
        shadowOf(guard).setRootInActiveWindow(root)
        guard.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, "org.telegram.messenger"))
        assertEquals(GLOBAL_ACTION_BACK, shadowOf(guard).globalActionsPerformed.last())
        assertEquals(2, prefs.getInt("blocked", 0))

        val page = AccessibilityNodeInfo.obtain()
        shadowOf(page).addChild(AccessibilityNodeInfo.obtain().apply { text = "Gagux" })
        shadowOf(page).addChild(AccessibilityNodeInfo.obtain().apply { text = "Uninstall" })
        shadowOf(guard).setRootInActiveWindow(page)
        guard.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings"))
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(guard).globalActionsPerformed.takeLast(2))
        assertEquals(2, prefs.getInt("blocked", 0))
    }

    @Test
    fun notificationFilterCancelsGamblingAndHoldsDuringProtection() {
        val bridge = Bridge(Robolectric.buildActivity(MainActivity::class.java).create().get())
        commit()
        val nf = Robolectric.setupService(NotifFilter::class.java)
        fun post(id: Int, title: String) {
            val n = Notification.Builder(app, "c").setContentTitle(title).setContentText("Bugün").build()
            val sbn = StatusBarNotification("com.chat.app", "com.chat.app", id, null, 0, 0, n, Process.myUserHandle(), null, 0)
            shadowOf(nf).addActiveNotification(sbn)
            nf.onNotificationPosted(sbn)
        }
        post(1, "Deneme bonusu seni bekliyor")
        post(2, "Akşam yemeği")
        assertEquals(listOf(2), nf.activeNotifications.map { it.id })
        val info = JSONObject(bridge.filterInfo())
        assertEquals(1, info.getInt("nfCount"))
        assertEquals("com.chat.app", info.getJSONArray("nfRecent").getJSONObject(0).getString("a"))
        assertFalse(bridge.setFilter("nf", false))
        prefs.edit().remove("commitEnd").commit()
        assertTrue(bridge.setFilter("nf", false))
        post(3, "Canlı bahis")
        assertEquals(2, nf.activeNotifications.size)
    }

    @Test
    fun deviceOwnerLocksDownOnResume() {
        install("com.casino.slots"); install("org.torproject.torbrowser"); install("org.wikipedia")
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, AdminReceiver::class.java))
        StubServer().start().use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val bridge = Bridge(activity)
            assertEquals(2, bridge.suspendedApps())
            assertTrue(app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN))
            val status = JSONObject(bridge.status())
            assertTrue(status.getBoolean("locked") && status.getLong("lockedAt") > 0)
            assertEquals(ComponentName(app, FilterVpn::class.java), shadowOf(activity).nextStartedService.component)
            assertFalse(bridge.stop("çık"))
            waitForAppThreads()
        }
    }
}
