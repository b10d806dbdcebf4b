/*
 * Stand-in for the servers that Gagux calls, for tests and the start example; not part of the app.
 * One local HTTPS proxy (https.proxyHost/https.proxyPort of this JVM) ends the TLS of each CONNECT
 * with the build's key (target/stub.p12, also the JVM's trust store) and hands the request to one
 * HTTP server that answers by host:
 *  - sync.example: the sync server, POST /api.php?a=register|ping|report|forget|license; the
 *    licence check always refuses;
 *  - the list servers (the mirrors in ListUpdater and ornek.example): files from stubs/lists/,
 *    or set through [lists], with ETag and 304 for If-None-Match;
 *  - update-host.example: the APK that the build makes with a higher versionCode.
 * The app's URLs stay as they are; no fixed port, no root.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class StubServer(private val listDir: File = File("stubs/lists"),
                 private val apk: File = File("target/stub-update.apk")) : AutoCloseable {

    class Device(val token: String, val code: String) {
        var stats = JSONObject()
        val reports = ArrayList<String>()
        val messages = ArrayList<JSONObject>()
    }

    private val loopback = InetAddress.getLoopbackAddress()
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val proxy = ServerSocket(0, 50, loopback)
    private val ssl: SSLContext = SSLContext.getInstance("TLS").apply {
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "stubpass").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore") ?: "target/stub.p12").use { ks.load(it, pass) }
        init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, pass) }.keyManagers, null, null)
    }

    /** Served list bodies by "host/path"; files under stubs/lists/host/path are served too. */
    val lists = ConcurrentHashMap<String, String>()
    val devices = ConcurrentHashMap<String, Device>()
    private var nextId = 0

    fun start(): StubServer {
        http.createContext("/") { ex -> try { handle(ex) } catch (e: Exception) { send(ex, 500, e.toString()) } }
        http.start()
        Thread({ while (!proxy.isClosed) try { val s = proxy.accept(); Thread { tunnel(s) }.start() } catch (_: Exception) {} },
            "stub-proxy").apply { isDaemon = true }.start()
        System.setProperty("https.proxyHost", loopback.hostAddress)
        System.setProperty("https.proxyPort", proxy.localPort.toString())
        return this
    }

    override fun close() {
        System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort")
        proxy.close(); http.stop(0)
    }

    /** Queues a message from the supporter to the device with this pairing code. */
    @Synchronized
    fun message(code: String, title: String, body: String) {
        devices.values.first { it.code == code }.messages
            .add(JSONObject().put("id", ++nextId).put("title", title).put("body", body))
    }

    private fun tunnel(client: Socket) {
        try {
            val input = client.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) { val b = input.read(); if (b < 0) return; head.append(b.toChar()) }
            val host = head.split(' ')[1].substringBefore(':')
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray()); flush() }
            val tls = ssl.socketFactory.createSocket(client, host, 443, true) as SSLSocket
            tls.useClientMode = false
            val back = Socket(loopback, http.address.port)
            Thread { pipe(back.getInputStream(), tls.getOutputStream()); tls.close() }.start()
            pipe(tls.getInputStream(), back.getOutputStream())
            back.shutdownOutput()
        } catch (_: Exception) { client.close() }
    }

    private fun pipe(i: InputStream, o: OutputStream) {
        try { val b = ByteArray(16384); while (true) { val n = i.read(b); if (n < 0) break; o.write(b, 0, n); o.flush() } }
        catch (_: Exception) {}
    }

    private fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, body: ByteArray) {
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun handle(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
        val path = ex.requestURI.path
        when {
            host == "sync.example" && path == "/api.php" && ex.requestMethod == "POST" -> {
                val action = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("a=") }?.substring(2).orEmpty()
                val body = try { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
                val (code, out) = api(action, body)
                ex.responseHeaders.add("Content-Type", "application/json")
                send(ex, code, out.toString())
            }
            host == "update-host.example" && path.endsWith(".apk") && apk.isFile -> send(ex, 200, apk.readBytes())
            else -> {
                val text = lists["$host$path"] ?: File(listDir, "$host$path").takeIf { it.isFile }?.readText()
                    ?: return send(ex, 404, "")
                val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
                    .joinToString("") { "%02x".format(it) } + "\""
                ex.responseHeaders.add("ETag", etag)
                if (ex.requestHeaders.getFirst("If-None-Match") == etag) send(ex, 304, "") else send(ex, 200, text)
            }
        }
    }

    private fun fail(code: Int, why: String) = code to JSONObject().put("ok", false).put("error", why)

    @Synchronized
    private fun api(action: String, body: JSONObject): Pair<Int, JSONObject> {
        val dev = devices[body.optString("token")] ?: devices.values.firstOrNull { it.code == body.optString("code", "-") }
        return when (action) {
            "register" -> {
                val d = Device(UUID.randomUUID().toString().replace("-", ""), (100000 + devices.size * 7919 % 900000).toString())
                devices[d.token] = d
                200 to JSONObject().put("ok", true).put("token", d.token).put("code", d.code)
            }
            "ping" -> {
                if (dev == null || dev.token != body.optString("token")) return fail(401, "token")
                dev.stats = body.optJSONObject("s") ?: JSONObject()
                val seen = body.optInt("seen")
                200 to JSONObject().put("ok", true).put("code", dev.code)
                    .put("messages", JSONArray(dev.messages.filter { it.getInt("id") > seen }))
            }
            "report" -> {
                val domain = body.optString("domain")
                if (dev == null) return fail(401, "token")
                if (domain.isBlank()) return fail(400, "domain")
                dev.reports.add(domain)
                200 to JSONObject().put("ok", true)
            }
            "forget" -> {
                if (devices.remove(body.optString("token")) == null) return fail(401, "token")
                200 to JSONObject().put("ok", true)
            }
            "license" -> fail(403, "license")
            else -> fail(400, "action")
        }
    }
}
