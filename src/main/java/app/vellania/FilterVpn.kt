/*
 * DNS filter VPN. The tunnel routes only the virtual DNS address, so the device sends its name
 * lookups here and all other traffic bypasses it. Each IPv4/UDP query to port 53 is read from the
 * tunnel: a name that Blocklist blocks gets an NXDOMAIN answer and is logged through BlockLog; any
 * other query is sent on a protected socket to the DNS server of the underlying network, and its
 * answer is wrapped back into an IP/UDP packet for the tunnel.
 */
package app.vellania

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Executors

class FilterVpn : VpnService() {

    companion object {
        private const val ACTION_STOP = "app.vellania.VPN_STOP"
        private const val ADDR = "10.111.0.1"
        /** Virtual DNS server inside the tunnel; the only route that the tunnel takes. */
        const val DNS = "10.111.0.2"

        @Volatile var running = false
            private set

        fun start(c: Context) {
            try { c.startService(Intent(c, FilterVpn::class.java)) } catch (_: Exception) {}
        }

        fun stop(c: Context) {
            try { c.startService(Intent(c, FilterVpn::class.java).setAction(ACTION_STOP)) } catch (_: Exception) {}
        }

        /** The shield is up while the VPN runs, and it stays up while protection is in force. */
        fun shieldActive(c: Context): Boolean = running || GuardService.protectedNow(c)

        private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)
        private fun put16(b: ByteArray, i: Int, v: Int) { b[i] = (v shr 8).toByte(); b[i + 1] = v.toByte() }

        /** Offset of the DNS message in an IPv4/UDP packet to port 53, or -1. */
        fun dnsOffset(p: ByteArray, len: Int): Int {
            if (len < 28 || (p[0].toInt() shr 4) != 4 || p[9].toInt() != 17) return -1
            val ihl = (p[0].toInt() and 0x0f) * 4
            if (len < ihl + 8 + 12 || u16(p, ihl + 2) != 53) return -1
            return ihl + 8
        }

        /** The first question's name and the offset just past that question, or null. */
        fun question(p: ByteArray, off: Int, len: Int): Pair<String, Int>? {
            if (u16(p, off + 4) < 1) return null
            val sb = StringBuilder()
            var i = off + 12
            while (true) {
                if (i >= len) return null
                val n = p[i].toInt() and 0xff
                if (n == 0) break
                if (n > 63 || i + 1 + n > len) return null
                if (sb.isNotEmpty()) sb.append('.')
                sb.append(String(p, i + 1, n, Charsets.ISO_8859_1))
                i += 1 + n
            }
            i += 5
            return if (i > len) null else sb.toString().lowercase() to i
        }

        /** NXDOMAIN answer to the query in p[off, end): header plus the question, no records. */
        fun nxDomain(p: ByteArray, off: Int, end: Int): ByteArray {
            val r = p.copyOfRange(off, end)
            r[2] = (0x80 or (r[2].toInt() and 0x79)).toByte()
            r[3] = 0x83.toByte()
            put16(r, 4, 1); put16(r, 6, 0); put16(r, 8, 0); put16(r, 10, 0)
            return r
        }

        /** Wraps a DNS answer into an IPv4/UDP packet going back to the sender of query packet q. */
        fun wrap(q: ByteArray, dns: ByteArray): ByteArray {
            val ihl = (q[0].toInt() and 0x0f) * 4
            val out = ByteArray(28 + dns.size)
            out[0] = 0x45; put16(out, 2, out.size); put16(out, 6, 0x4000)
            out[8] = 64; out[9] = 17
            System.arraycopy(q, 16, out, 12, 4)
            System.arraycopy(q, 12, out, 16, 4)
            var sum = 0
            for (i in 0 until 20 step 2) sum += u16(out, i)
            while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
            put16(out, 10, sum.inv() and 0xffff)
            put16(out, 20, u16(q, ihl + 2)); put16(out, 22, u16(q, ihl))
            put16(out, 24, 8 + dns.size)
            System.arraycopy(dns, 0, out, 28, dns.size)
            return out
        }
    }

    private var tun: ParcelFileDescriptor? = null
    private val pool = Executors.newFixedThreadPool(4)
    @Volatile private var upstream: InetAddress? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) { close(); stopSelf(); return START_NOT_STICKY }
        if (tun == null) open()
        return START_STICKY
    }

    private fun open() {
        Blocklist.ensure(this)
        upstream = upstreamDns()
        val pfd = try {
            val dns = InetAddress.getByName(DNS)
            Builder().setSession("Gagux").addAddress(InetAddress.getByName(ADDR), 32).addDnsServer(dns).addRoute(dns, 32)
                .setBlocking(true).establish()
        } catch (_: Exception) { null }
        if (pfd == null) { stopSelf(); return }
        tun = pfd
        running = true
        Thread({ loop(pfd) }, "gagux-vpn").start()
    }

    private fun loop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val out = FileOutputStream(pfd.fileDescriptor)
        val buf = ByteArray(32767)
        try {
            while (tun === pfd) {
                val n = input.read(buf)
                if (n < 0) break
                if (n == 0) continue
                val pkt = buf.copyOf(n)
                pool.execute {
                    try { answer(pkt, n)?.let { synchronized(out) { out.write(it) } } } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}
    }

    /** The packet to write back for one packet read from the tunnel, or null for none. */
    fun answer(pkt: ByteArray, len: Int): ByteArray? {
        val off = dnsOffset(pkt, len)
        if (off < 0) return null
        val (name, end) = question(pkt, off, len) ?: return null
        if (Blocklist.blocked(name)) {
            BlockLog.record(this, name)
            return wrap(pkt, nxDomain(pkt, off, end))
        }
        val up = upstream ?: upstreamDns()?.also { upstream = it } ?: return null
        DatagramSocket().use { s ->
            protect(s)
            s.soTimeout = 5000
            s.send(DatagramPacket(pkt, off, len - off, up, 53))
            val r = DatagramPacket(ByteArray(4096), 4096)
            s.receive(r)
            return wrap(pkt, r.data.copyOf(r.length))
        }
    }

    /** First IPv4 DNS server of a network that is not a VPN. */
    private fun upstreamDns(): InetAddress? = try {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true }
            .firstNotNullOfOrNull { n -> cm.getLinkProperties(n)?.dnsServers?.firstOrNull { it is Inet4Address } }
    } catch (_: Exception) { null }

    private fun close() {
        running = false
        val t = tun
        tun = null
        try { t?.close() } catch (_: Exception) {}
    }

    override fun onRevoke() {
        getSharedPreferences("vellania", MODE_PRIVATE).edit()
            .putLong("revokedAt", System.currentTimeMillis()).apply()
        close()
        super.onRevoke()
    }

    override fun onDestroy() { close(); pool.shutdownNow(); super.onDestroy() }
}
