/*
 * Keeps the app in step with a remote service over JSON POST requests. All of its state lives in
 * the "vellania" SharedPreferences file: the token, the code, the last sync time, the highest
 * message id seen and the stored messages. sync runs on a background thread. It registers first if
 * no token is stored, then sends a ping with counters and status flags, keeps any returned code
 * and passes returned messages to receive, which shows and stores them. setEnabled, report and
 * ensureToken read or clear the same token, and info and markRead read and rewrite the stored
 * message list.
 */
package app.vellania

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sunucu ile senkron. Dört çağrı var, hepsi POST JSON:
 *   register : token + kod döner
 *   ping     : sayaçları gönderir, yeni kod ve mesajları alır
 *   report   : bir alan adını bildirir
 *   forget   : kapatılınca token'ı sunucuya unutturur
 * Gelen mesajlar saklanır ve bildirim olarak gösterilir.
 */
object ServerSync {

    /** Sunucu adresi. */
    const val BASE = "https://sync.example"
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. An unforced sync is skipped until this much time has passed
     * since srvLast.
     */
    private const val MIN_GAP = 30L * 60 * 1000   // en sık yarım saatte bir, ve elle basıldığında hariç
    private const val CHANNEL = "vellania_mesaj"

    /**
     * Set before the worker thread starts and cleared in its finally block, so a second sync call
     * in between returns at once.
     */
    @Volatile private var running = false

    private fun prefs(c: Context) = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)
    /**
     * A missing key reads as true, so syncing stays on until setEnabled(false) stores false.
     */
    fun enabled(c: Context) = prefs(c).getBoolean("srvOn", true)   // varsayılan AÇIK

    /** POST gönderir; (HTTP kodu, ayrıştırılmış JSON ya da null). */
    private fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> {
        val (code, text) = postRaw(path, body.toString())
        // Any body that is not a JSON object, including the empty body of a failed request, gives
        // null, so callers check both the code and null.
        val json = try { JSONObject(text) } catch (_: Exception) { null }
        return code to json
    }

    /** Sunucuya gönder; (HTTP kodu, gövde). Hata olursa (0, ""). */
    fun postRaw(path: String, body: String): Pair<Int, String> {
        // The path is appended after a slash, so query strings such as "api.php?a=ping" travel
        // inside path.
        val conn = URL("$BASE/$path").openConnection() as HttpURLConnection
        return try {
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.connectTimeout = 15000; conn.readTimeout = 20000
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("User-Agent", "Gagux-Android")
            // The body must be written before responseCode is read, because reading responseCode
            // sends the request and waits for the status.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For status 400 and above the body comes from errorStream, which may be null and then
            // gives "". Any exception, timeouts included, becomes (0, ""), and the connection is
            // disconnected in every case.
            val s = if (code < 400) conn.inputStream else conn.errorStream
            (code to (s?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""))
        } catch (_: Exception) { 0 to "" } finally { conn.disconnect() }
    }

    /**
     * Gives "" when package info can't be read or versionName is null.
     */
    private fun version(c: Context): String =
        try { c.packageManager.getPackageInfo(c.packageName, 0).versionName ?: "" } catch (_: Exception) { "" }

    /**
     * Bir kalp atışı at. [force] yarım saatlik sınırı atlar.
     * [done] iş bittiğinde (başarılı ya da değil) çağrılır.
     */
    fun sync(c: Context, force: Boolean = false, done: (() -> Unit)? = null) {
        val app = c.applicationContext
        val p = prefs(app)
        // These early returns skip done, so a caller waiting on done gets no callback when syncing
        // is disabled or already running.
        if (!enabled(app) || running) return
        // With srvLast missing (0), the difference is the whole current time, so the first sync
        // always passes this check.
        if (!force && System.currentTimeMillis() - p.getLong("srvLast", 0L) < MIN_GAP) return
        running = true
        Thread(Runnable {
            try {
                var token = p.getString("srvToken", "") ?: ""
                // Registers only when no token is stored. If registration fails, token stays empty
                // and the ping is skipped.
                if (token.isEmpty()) {
                    val (code, body) = post("api.php?a=register", JSONObject()
                        .put("ver", version(app)).put("android", Build.VERSION.SDK_INT.toString()))
                    // The token and code are stored only for HTTP 200 with "ok" true in the body.
                    if (code == 200 && body?.optBoolean("ok") == true) {
                        token = body.optString("token")
                        synchronized(this@ServerSync) { p.edit().putString("srvToken", token).putString("srvCode", body.optString("code")).apply() }
                        // Turned off while registering: forget the new token as turning off does.
                        if (!enabled(app)) { setEnabled(app, false); token = "" }
                    }
                }
                if (token.isNotEmpty()) {
                    // The stored statsJson object gets the live values added on top, and these put
                    // calls overwrite any same-named keys already in it. A missing or unreadable
                    // value starts from an empty object.
                    val stats = try { JSONObject(p.getString("statsJson", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
                    stats.put("on", if (FilterVpn.running) 1 else 0)
                        .put("locked", if (Lockdown.isLocked(app)) 1 else 0)
                        .put("appBlocked", if (Prefs.blocked(app)) 1 else 0)
                        .put("blocked", p.getInt("blocked", 0))
                        .put("list", Blocklist.countDomains)
                        .put("ver", version(app))
                        .put("android", Build.VERSION.SDK_INT.toString())
                    // "seen" carries the highest message id that receive has stored so far.
                    val (code, body) = post("api.php?a=ping", JSONObject()
                        .put("token", token).put("seen", p.getInt("srvSeen", 0)).put("s", stats))
                    when {
                        code == 401 -> // token geçersiz; silinir, sonraki geçişte yeniden kayıt olunur
                            p.edit().remove("srvToken").remove("srvCode").apply()
                        // Any other status, including 0 from a network failure, leaves the stored
                        // state unchanged.
                        code == 200 && body != null -> {
                            // sunucu bir kod gönderdiyse onu sakla
                            val nc = body.optString("code")
                            // A missing or empty code keeps the previous srvCode.
                            if (nc.isNotEmpty()) p.edit().putString("srvCode", nc).apply()
                            receive(app, body.optJSONArray("messages"))
                        }
                    }
                }
                // Failed requests still reach this line, because postRaw returns (0, "") instead
                // of throwing. The pass is then recorded, and the next unforced attempt waits
                // MIN_GAP.
                p.edit().putLong("srvLast", System.currentTimeMillis()).apply()
            } catch (_: Exception) { /* srvLast güncellenmez: gelecek geçişte tekrar denenir */ }
            finally {
                // done runs on the worker thread, not on the caller's thread.
                running = false
                done?.invoke()
            }
        }, "vellania-sync").start()
    }

    /** Token yoksa kayıt olur; token'ı döner (kapalıysa ya da kayıt olmazsa boş). */
    fun ensureToken(c: Context): String {
        // Blocks on the network on the calling thread, and Android throws
        // NetworkOnMainThreadException if that is the main thread. It ignores both running and
        // MIN_GAP.
        val app = c.applicationContext
        val p = prefs(app)
        if (!enabled(app)) return ""
        var token = p.getString("srvToken", "") ?: ""
        if (token.isEmpty()) {
            val (code, body) = post("api.php?a=register", JSONObject()
                .put("ver", version(app)).put("android", Build.VERSION.SDK_INT.toString()))
            if (code == 200 && body?.optBoolean("ok") == true) {
                token = body.optString("token")
                p.edit().putString("srvToken", token).putString("srvCode", body.optString("code")).apply()
            }
        }
        return token
    }

    /** Yeni mesajları bildirir, saklananların başına ekler ve görülen sayacını ilerletir. */
    @Synchronized
    private fun receive(c: Context, arr: JSONArray?) {
        if (arr == null || arr.length() == 0) return
        val p = prefs(c)
        val existing = try { JSONArray(p.getString("srvMsgs", "[]")) } catch (_: Exception) { JSONArray() }
        var seen = p.getInt("srvSeen", 0)
        val fresh = JSONArray()
        for (i in 0 until arr.length()) {
            val m = arr.getJSONObject(i)
            val id = m.optInt("id")
            // Skips any id at or below the running maximum. Example: seen 7 and incoming ids 6, 8,
            // 9 gives 6 dropped, 8 and 9 notified, and seen ends at 9.
            if (id <= seen) continue
            seen = maxOf(seen, id)
            m.put("read", false)
            fresh.put(m)
            notify(c, m.optString("title", "Gagux"), m.optString("body"), id)
        }
        // yeniler başa, en çok 50
        val merged = JSONArray()
        // New messages are reversed so the last received comes first. Example: fresh [8, 9] with
        // existing [7, 5] gives [9, 8, 7, 5]. All new ones are kept, and older ones are appended
        // only while the total is under 50.
        for (i in fresh.length() - 1 downTo 0) merged.put(fresh.get(i))
        for (i in 0 until existing.length()) if (merged.length() < 50) merged.put(existing.get(i))
        p.edit().putString("srvMsgs", merged.toString()).putInt("srvSeen", seen).apply()
    }

    private fun notify(c: Context, title: String, body: String, id: Int) {
        // On API 33 and above without POST_NOTIFICATIONS nothing is shown, although receive still
        // stores the message.
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on the first notification and reused after that.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Gagux mesajları", NotificationManager.IMPORTANCE_DEFAULT))
        // The fixed request code 2 with FLAG_UPDATE_CURRENT makes every message notification share
        // one PendingIntent that opens MainActivity.
        val pi = PendingIntent.getActivity(c, 2,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setContentIntent(pi).setAutoCancel(true).build()
        // Example: id 1234 gives 5000 + 234 = 5234. Ids that differ by a multiple of 1000 share a
        // notification id, so the newer one replaces the older.
        nm.notify(5000 + (id % 1000), n)
    }

    /** Bir alan adını sunucuya bildirir. Kapalıysa ya da token yoksa hiçbir soket açılmaz. */
    fun report(c: Context, domain: String) {
        val app = c.applicationContext
        val p = prefs(app)
        val token = p.getString("srvToken", "") ?: ""
        // Only reads the stored token and never registers, so nothing is sent before the first
        // successful registration.
        if (!enabled(app) || token.isEmpty()) return
        Thread(Runnable {
            try {
                // The result is ignored.
                post("api.php?a=report", JSONObject().put("token", token).put("domain", domain))
            } catch (_: Exception) { /* best-effort */ }
        }, "vellania-report").start()
    }

    /** Açınca hemen senkron. Kapatınca token ve kod silinir, sunucuya "forget" gönderilir. */
    @Synchronized
    fun setEnabled(c: Context, on: Boolean) {
        val app = c.applicationContext
        val p = prefs(app)
        if (on) {
            p.edit().putBoolean("srvOn", true).apply()
            // force skips MIN_GAP so enabling syncs at once, unless a sync is already running.
            sync(app, force = true)
            return
        }
        // The token is read before the edit below removes it, so forget can still send it.
        val token = p.getString("srvToken", "") ?: ""
        // Local state is cleared first, so the token is dropped here even if the forget request
        // fails.
        p.edit().putBoolean("srvOn", false).remove("srvToken").remove("srvCode").apply()
        if (token.isNotEmpty()) Thread(Runnable {
            try { post("api.php?a=forget", JSONObject().put("token", token)) } catch (_: Exception) {}
        }, "vellania-forget").start()
    }

    /** Durum, kod, son senkron, okunmamış sayısı ve mesajlar; JSON metni olarak. */
    fun info(c: Context): String {
        val p = prefs(c)
        val msgs = try { JSONArray(p.getString("srvMsgs", "[]")) } catch (_: Exception) { JSONArray() }
        var unread = 0
        // A message without a "read" field counts as unread.
        for (i in 0 until msgs.length()) if (!msgs.getJSONObject(i).optBoolean("read")) unread++
        return JSONObject()
            .put("on", enabled(c))
            .put("code", p.getString("srvCode", "") ?: "")
            .put("last", p.getLong("srvLast", 0L))
            .put("unread", unread)
            .put("msgs", msgs)
            .toString()
    }

    /**
     * Marks every stored message as read, so info then reports unread 0.
     */
    @Synchronized
    fun markRead(c: Context) {
        val p = prefs(c)
        val arr = try { JSONArray(p.getString("srvMsgs", "[]")) } catch (_: Exception) { JSONArray() }
        for (i in 0 until arr.length()) arr.getJSONObject(i).put("read", true)
        p.edit().putString("srvMsgs", arr.toString()).apply()
    }
}
