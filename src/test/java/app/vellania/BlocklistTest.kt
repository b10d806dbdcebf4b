package app.vellania

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlocklistTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vellania", Context.MODE_PRIVATE)
    // Creating the activity runs its one-time reset, so the bridge is made before prefs are set.
    private val bridge = Bridge(Robolectric.buildActivity(MainActivity::class.java).create().get())

    @Test
    fun domainAddedThroughBridgeIsBlockedWithSubdomains() {
        assertTrue(bridge.addDomain("https://www.Example-Bet.com/giris"))
        assertTrue(Blocklist.blocked("example-bet.com"))
        assertTrue(Blocklist.blocked("m.example-bet.com"))
        assertFalse(Blocklist.blocked("example.com"))
        assertFalse(bridge.addDomain("bahis sitesi"))
        assertEquals(1, JSONObject(bridge.listInfo()).getInt("custom"))
    }

    @Test
    fun bundledListLoadsDomainsKeywordsAndPatterns() {
        Blocklist.load(app)
        assertTrue(Blocklist.blocked("www.bet365.com"))
        assertTrue(Blocklist.blocked("bet777.net"))
        assertTrue(Blocklist.blocked("mycasinoworld.org"))
        assertFalse(Blocklist.blocked("wikipedia.org"))
        assertTrue(JSONObject(bridge.listInfo()).getBoolean("own"))
    }

    @Test
    fun archiveMergesSortedUniqueHashesAndRules() {
        val h = { d: String -> DomainArchive.hash(d) }
        assertEquals(2, DomainArchive.merge(app, longArrayOf(h("a-bet.com"), h("b-bet.com"), h("ignored.com")), 2))
        assertEquals(3, DomainArchive.merge(app, longArrayOf(h("c-bet.com"), h("a-bet.com")), 2))
        val a = DomainArchive.read(app)
        assertArrayEquals(a.sortedArray(), a)
        DomainArchive.mergeRules(app, listOf("~jackpot"))
        DomainArchive.mergeRules(app, emptyList())
        Blocklist.ensure(app)
        assertTrue(Blocklist.blocked("www.c-bet.com"))
        assertFalse(Blocklist.blocked("ignored.com"))
        assertTrue(Blocklist.blocked("jackpotcity.io"))
        assertEquals(listOf("~jackpot"), DomainArchive.rulesFile(app).readLines())
    }

    @Test
    fun commitmentHoldsSelfBlockAndRefusesStop() {
        bridge.block()
        assertFalse(bridge.isBlocked())
        assertTrue(bridge.stop("deneme"))
        val end = bridge.setCommit(2)
        assertEquals(end, bridge.setCommitMin(5))
        assertFalse(bridge.stop("vazgeçtim"))
        bridge.block()
        assertTrue(bridge.isBlocked())
        assertEquals(end, bridge.blockedUntil())
        prefs.edit().putLong("commitEnd", System.currentTimeMillis() - 1).commit()
        assertFalse(bridge.isBlocked())
        assertEquals(0L, bridge.blockedUntil())
    }

    @Test
    fun blockLogKeepsNewestFirstBoundedAndCounts() {
        repeat(55) { BlockLog.record(app, "site$it.com") }
        val recent = JSONArray(bridge.recent())
        assertEquals(50, recent.length())
        assertEquals("site54.com", recent.getJSONObject(0).getString("d"))
        assertEquals(55, JSONObject(bridge.status()).getInt("blocked"))
    }
}
