package app.vellania

import android.app.Application
import android.content.ComponentName
import android.content.Context
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilterVpnTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    /** An IPv4/UDP DNS query for name from 10.111.0.1:40000 to the virtual DNS address. */
    private fun query(name: String, port: Int = 53): ByteArray {
        val q = java.io.ByteArrayOutputStream()
        q.write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
        for (l in name.split('.')) { q.write(l.length); q.write(l.toByteArray()) }
        q.write(byteArrayOf(0, 0, 1, 0, 1))
        val dns = q.toByteArray()
        val p = ByteArray(28 + dns.size)
        p[0] = 0x45; p[3] = p.size.toByte(); p[8] = 64; p[9] = 17
        byteArrayOf(10, 111, 0, 1, 10, 111, 0, 2).copyInto(p, 12)
        byteArrayOf(0x9c.toByte(), 0x40, (port shr 8).toByte(), port.toByte(), 0, (8 + dns.size).toByte()).copyInto(p, 20)
        dns.copyInto(p, 28)
        return p
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /** Started as the system starts it; the tunnel itself can't open in this host. */
    private fun vpn() = Robolectric.buildService(FilterVpn::class.java).create().startCommand(0, 1).get()

    @Test
    fun blockedNameGetsNxDomainBackThroughTheTunnelAndIsLogged() {
        val vpn = vpn()
        val q = query("www.bet365.com")
        val r = vpn.answer(q, q.size)!!
        assertArrayEquals(q.copyOfRange(16, 20), r.copyOfRange(12, 16))
        assertArrayEquals(q.copyOfRange(12, 16), r.copyOfRange(16, 20))
        assertEquals(53, u16(r, 20)); assertEquals(40000, u16(r, 22))
        assertEquals(r.size, u16(r, 2)); assertEquals(r.size - 20, u16(r, 24))
        var sum = 0
        for (i in 0 until 20 step 2) sum += u16(r, i)
        assertEquals(0xffff, (sum and 0xffff) + (sum shr 16))
        assertEquals(0x1234, u16(r, 28))
        assertEquals(0x81, r[30].toInt() and 0xff)
        assertEquals(3, r[31].toInt() and 0x0f)
        assertEquals(1, u16(r, 32)); assertEquals(0, u16(r, 34))
        assertArrayEquals(q.copyOfRange(40, q.size), r.copyOfRange(40, r.size))
        assertEquals("www.bet365.com", JSONArray(prefs.getString("recent", "[]")).getJSONObject(0).getString("d"))
        assertEquals(1, prefs.getInt("blocked", 0))
    }

    @Test
    fun otherPacketsGetNoAnswer() {
        val vpn = vpn()
        val web = query("www.bet365.com", 80)
        assertNull(vpn.answer(web, web.size))
        val cut = query("www.bet365.com")
        assertNull(vpn.answer(cut, cut.size - 8))
        // An allowed name goes upstream; with no network DNS server known, nothing is answered.
        val ok = query("wikipedia.org")
        assertNull(vpn.answer(ok, ok.size))
        assertEquals(0, prefs.getInt("blocked", 0))
    }

    @Test
    fun startStopAndRevoke() {
        FilterVpn.start(app)
        assertEquals(ComponentName(app, FilterVpn::class.java), shadowOf(app).nextStartedService.component)
        FilterVpn.stop(app)
        assertNotEquals(null, shadowOf(app).nextStartedService.action)
        Robolectric.setupService(FilterVpn::class.java).onRevoke()
        assertTrue(prefs.getLong("revokedAt", 0) > 0)
        assertTrue(!FilterVpn.running && !FilterVpn.shieldActive(app))
        prefs.edit().putLong("commitEnd", System.currentTimeMillis() + 60_000).commit()
        assertTrue(FilterVpn.shieldActive(app))
    }
}
