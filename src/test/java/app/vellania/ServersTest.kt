package app.vellania

import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** List updates, server sync, the page's api proxy, the licence and the in-app update, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vellania", Context.MODE_PRIVATE)
    private var server = StubServer()

    @Before fun up() { server.start() }
    @After fun down() { server.close() }

    private fun await(run: (() -> Unit) -> Unit) {
        val l = CountDownLatch(1)
        run { l.countDown() }
        assertTrue(l.await(30, TimeUnit.SECONDS))
    }

    @Test
    fun listUpdateMergesMirrorsAndOwnRules() {
        server.lists["blocklistproject.github.io/Lists/gambling.txt"] = "0.0.0.0 spinpalace.com\n||royalbet.net^\n"
        await { done -> ListUpdater.update(app, true, done) }
        assertEquals("", prefs.getString("listError", null))
        assertTrue(prefs.getLong("listUpdatedAt", 0) > 0)
        assertEquals(6, prefs.getInt("listTotal", 0))
        assertTrue(Blocklist.blocked("www.spinpalace.com"))
        assertTrue(Blocklist.blocked("royalbet.net"))
        assertTrue(Blocklist.blocked("superbahis.com"))
        assertTrue(Blocklist.blocked("slot77.net"))
        assertFalse(Blocklist.blocked("wikipedia.org"))
    }

    @Test
    fun failedListUpdateStoresErrorOnly() {
        server.close(); server = StubServer(File("no-lists")).start()
        await { done -> ListUpdater.update(app, true, done) }
        assertEquals("liste alınamadı", prefs.getString("listError", null))
        assertEquals(0L, prefs.getLong("listUpdatedAt", 0))
    }

    @Test
    fun ownListIsRefreshedOnlyWhenItsEtagChanges() {
        ListUpdater.syncOwn(app)
        val at = prefs.getLong("ownSyncedAt", 0)
        assertTrue(at > 0 && prefs.getString("ownEtag", null) != null)
        Thread.sleep(5)
        ListUpdater.syncOwn(app)
        assertEquals(at, prefs.getLong("ownSyncedAt", 0))
        server.lists["ornek.example/liste.php"] = "yenibahis.com\n"
        ListUpdater.syncOwn(app)
        assertTrue(prefs.getLong("ownSyncedAt", 0) > at)
        assertTrue(Blocklist.blocked("yenibahis.com"))
    }

    @Test
    fun syncRegistersPingsAndReceivesMessages() {
        await { done -> ServerSync.sync(app, true, done) }
        val dev = server.devices.getValue(prefs.getString("srvToken", "")!!)
        assertEquals(dev.code, JSONObject(ServerSync.info(app)).getString("code"))
        assertTrue(dev.stats.has("list"))
        server.message(dev.code, "Selam", "Nasılsın kardeşim?")
        await { done -> ServerSync.sync(app, true, done) }
        val info = JSONObject(ServerSync.info(app))
        assertEquals(1, info.getInt("unread"))
        assertEquals("Selam", info.getJSONArray("msgs").getJSONObject(0).getString("title"))
        ServerSync.markRead(app)
        assertEquals(0, JSONObject(ServerSync.info(app)).getInt("unread"))
        ServerSync.report(app, "kotusite.com")
        waitFor("report") { dev.reports == listOf("kotusite.com") }
    }

    @Test
    fun unknownTokenIsDroppedAndTurningOffForgetsTheDevice() {
        prefs.edit().putString("srvToken", "bilinmeyen").commit()
        await { done -> ServerSync.sync(app, true, done) }
        assertNull(prefs.getString("srvToken", null))
        await { done -> ServerSync.sync(app, true, done) }
        assertEquals(1, server.devices.size)
        ServerSync.setEnabled(app, false)
        assertFalse(ServerSync.enabled(app))
        waitFor("forget") { server.devices.isEmpty() }
    }

    @Test
    fun pageApiProxyAndRefusedLicence() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val web = shadowOf(webOf(activity))
        val bridge = Bridge(activity)
        bridge.api("Kötü", "{}", "c1")
        assertEquals("window.__api&&window.__api(\"c1\",0,\"\")", web.lastEvaluatedJavascript)
        bridge.api("nosuch", "{}", "c2")
        waitFor("api reply") { web.lastEvaluatedJavascript.contains("\"c2\",400,") }
        bridge.activate("ABCD-1234-EFGH", "c3")
        waitFor("licence reply") { web.lastEvaluatedJavascript.contains("\"c3\",403,") }
        assertEquals("", bridge.licenseKey())
    }

    @Test
    fun updateStagesNewerBuildFromUpdateHostOnly() {
        var err: String? = "none"
        await { done -> Updater.run(app, "https://update-host.example/gagux/Gagux.apk", {}, { err = it; done() }) }
        assertNull(err)
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
        waitFor("busy cleared") { !Updater.busy }
        Updater.run(app, "https://evil.example/Gagux.apk", {}, { err = it })
        assertEquals("Güncelleme adresi geçersiz.", err)
    }
}
