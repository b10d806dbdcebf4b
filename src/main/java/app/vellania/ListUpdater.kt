/*
 * Downloads domain blocklists over HTTP and merges them into the local archive as hashes, then
 * reloads the blocklist. update() walks every source on a background thread, tries its mirror URLs
 * in order, and stops at the first mirror that yields data. syncOwn() refreshes only the own list,
 * with a conditional ETag request. Both paths parse lines through domainOf, hash them with
 * DomainArchive.hash into a growing LongArray, and hand the array plus raw rule lines to
 * DomainArchive. They also record status keys in the shared "vellania" preferences.
 */
package app.vellania

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/**
 * Kumar engel listelerini internetten indirip yerel arşive birleştirir.
 * Kendi listesi ayrıca, ETag ile koşullu istekle tazelenir.
 */
object ListUpdater {
    /**
     * The cap counts each line's length plus one for its line break, and reading stops at the
     * first line that pushes the sum past the cap.
     */
    private const val MAX_BYTES = 40L * 1024 * 1024        // kaynak başına okunacak en fazla bayt
    /**
     * Each source's URLs are mirrors tried in order, and update() keeps only the first one that
     * succeeds; if the own URL is blank, filtering leaves that source with no URLs.
     */
    private val SOURCES = listOf(
        Source(
            "HaGeZi", listOf(
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/gambling-onlydomains.txt",
                "https://raw.githubusercontent.com/hagezi/dns-blocklists/main/wildcard/gambling-onlydomains.txt",
                "https://cdn.jsdelivr.net/gh/hagezi/dns-blocklists@latest/wildcard/gambling.medium-onlydomains.txt",
            )
        ),
        Source(
            "BlockListProject", listOf(
                "https://blocklistproject.github.io/Lists/gambling.txt",
                "https://raw.githubusercontent.com/blocklistproject/Lists/master/gambling.txt",
            )
        ),
        Source(
            // Kendi listesi; alan adlarının yanında ~, ! ve /regex/ kural satırları da taşır.
            "Ornek", listOf(OWN_LIST_URL).filter { it.isNotBlank() }, rules = true
        ),
    )

    /**
     * When rules is true, ~, ! and /.../ lines from this source are kept verbatim instead of being
     * reduced to domains.
     */
    private class Source(val name: String, val urls: List<String>, val rules: Boolean = false)

    /** Kendi engel listesinin adresi. */
    const val OWN_LIST_URL = "https://ornek.example/liste.php"

    /**
     * 20 h × 60 × 60 × 1000 = 72,000,000 ms between automatic updates.
     */
    private const val INTERVAL = 20L * 60 * 60 * 1000
    @Volatile private var running = false
    @Volatile private var ownRunning = false

    private fun prefs(c: Context) =
        c.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    /** Satırı alan adına indirger; hosts (0.0.0.0 / 127.0.0.1) ve adblock
     *  (||host^, *.host) biçimleri de çözülür. Alan adı değilse null. */
    fun domainOf(line: String): String? {
        var d = line.trim().lowercase()
        if (d.isEmpty() || d[0] == '#' || d[0] == '!' || d[0] == '<') return null
        d = d.removePrefix("0.0.0.0").removePrefix("127.0.0.1").trim()
            .removePrefix("||").removePrefix("*.")
            .substringBefore('^').substringBefore(' ')
            .substringBefore('\t').substringBefore('#')
            .trim().trimEnd('.')
        // Example: "a.b" has length 3 and is rejected.
        if (d.length < 4 || d.length > 253 || d == "localhost") return null
        if (!DOMAIN_RX.matches(d)) return null
        return d
    }

    /**
     * Two or more dot-separated labels of lowercase letters, digits and inner hyphens; a label may
     * not start or end with a hyphen, and underscores or wildcards fail.
     */
    private val DOMAIN_RX =
        Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")

    /**
     * Kendi listesini indirip arşive birleştirir, ardından `Blocklist.load`'u çağırır.
     * ETag ile: liste değişmediyse gövde inmez. Hatalar sessizce yutulur.
     */
    fun syncOwn(c: Context) {
        if (ownRunning || OWN_LIST_URL.isBlank()) return
        // Every preferences and archive call from here on uses the application context.
        val app = c.applicationContext
        ownRunning = true
        try {
            val p = prefs(app)
            val conn = URL(OWN_LIST_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", "Ornek-Android")
            // Ara önbellekleri atla; değişip değişmediğini sunucu If-None-Match ile söyler.
            conn.setRequestProperty("Cache-Control", "no-cache")
            // Without a stored ETag the request is unconditional and the full body is downloaded.
            p.getString("ownEtag", null)?.let { conn.setRequestProperty("If-None-Match", it) }
            try {
                // Any non-200 status returns here, leaving the ETag, the timestamp and the archive
                // unchanged; the finally blocks still disconnect and clear ownRunning.
                if (conn.responseCode != 200) return   // örn. 304: değişmemiş
                // The array starts at 4096 hashes and doubles whenever it is full, so 4096 becomes
                // 8192.
                var arr = LongArray(4096)
                val rules = ArrayList<String>()
                var n = 0
                var total = 0L
                // useLines closes the reader once the loop ends, including after an early break.
                conn.inputStream.bufferedReader().useLines { lines ->
                    for (l in lines) {
                        total += l.length + 1
                        if (total > MAX_BYTES) break
                        val t = l.trim()
                        // ~, ! ve /regex/ satırları ham saklanır; gerisi alan adına indirgenir.
                        if (t.startsWith("~") || t.startsWith("!") ||
                            (t.length > 2 && t.startsWith("/") && t.endsWith("/"))) {
                            // Rules are stored lowercased, so later matching is case-insensitive;
                            // a /regex/ stays as written (\D lowercased would become \d).
                            rules.add(if (t.startsWith("/")) t else t.lowercase()); continue
                        }
                        val d = domainOf(t) ?: continue
                        if (n == arr.size) arr = arr.copyOf(arr.size * 2)
                        arr[n++] = DomainArchive.hash(d)
                    }
                }
                // merge is skipped when no domain was parsed, but mergeRules always runs, even
                // with an empty list.
                if (n > 0) DomainArchive.merge(app, arr, n)
                DomainArchive.mergeRules(app, rules)
                // ETag saklanır; sonraki çağrı koşullu istek yapar.
                p.edit().putString("ownEtag", conn.getHeaderField("ETag"))
                    .putLong("ownSyncedAt", System.currentTimeMillis()).apply()
                // Reloading happens only after a 200 response has been fully merged.
                Blocklist.load(app)   // engel listesini yeniden yükle
            } finally { conn.disconnect() }
        } catch (e: Exception) {
            // Ağ ya da sunucu hatası sessizce yutulur; mevcut arşiv yerinde kalır.
        } finally {
            // Cleared on every exit path, so the next call can run again.
            ownRunning = false
        }
    }

    /** syncOwn'u ayrı bir iş parçacığında çalıştırır. */
    fun syncOwnAsync(c: Context) {
        // Nothing reports when the thread has finished; errors stay swallowed inside syncOwn.
        Thread({ syncOwn(c) }, "ornek-own-list").start()
    }

    /** Son başarılı güncellemeden bu yana 20 saat geçtiyse ya da `force` ise
     *  listeleri arka planda yeniler. İsteğe bağlı `done`, arka plan iş parçacığında çağrılır. */
    fun update(c: Context, force: Boolean = false, done: (() -> Unit)? = null) {
        val app = c.applicationContext
        val last = prefs(app).getLong("listUpdatedAt", 0L)
        // With no stored timestamp, last is 0, so the first call always proceeds.
        if (!force && System.currentTimeMillis() - last < INTERVAL) return
        if (running) return
        running = true
        Thread({
            // 1 shl 20 = 1,048,576 longs at 8 bytes each, which is 8 MB.
            var arr = LongArray(1 shl 20)   // 8 MB başlangıç; gerekirse büyür
            val rules = ArrayList<String>()
            var n = 0
            var ok = 0
            var lastErr = ""
            for (src in SOURCES) for (url in src.urls) {
                // Comparing n with before shows whether this mirror added any domains.
                val before = n
                try {
                    val conn = URL(url).openConnection() as HttpURLConnection
                    conn.connectTimeout = 15000
                    conn.readTimeout = 45000
                    conn.setRequestProperty("User-Agent", "Ornek-Android")
                    try {
                        // A non-200 response moves on to the next mirror of the same source.
                        if (conn.responseCode != 200) { conn.disconnect(); continue }
                        var total = 0L
                        conn.inputStream.bufferedReader().useLines { lines ->
                            for (l in lines) {
                                total += l.length + 1
                                if (total > MAX_BYTES) break
                                val t = l.trim()
                                // Yalnız kural taşıyan kaynakta ~, ! ve /regex/ satırları
                                // ham saklanır; gerisi alan adına indirgenir.
                                if (src.rules && (t.startsWith("~") || t.startsWith("!") ||
                                            (t.length > 2 && t.startsWith("/") && t.endsWith("/")))) {
                                    rules.add(if (t.startsWith("/")) t else t.lowercase())
                                    continue
                                }
                                val d = domainOf(t) ?: continue
                                if (n == arr.size) arr = arr.copyOf(arr.size * 2)
                                arr[n++] = DomainArchive.hash(d)
                            }
                        }
                    } catch (e: Throwable) {
                        conn.disconnect()
                        throw e
                    }
                    conn.disconnect()
                    // Example: a mirror that adds 0 domains does not count, and the next mirror is
                    // tried; a rule source counts even when its body is empty.
                    if (n > before || src.rules) { ok++; break }   // kural kaynağı boş gelse de başarılı sayılır
                } catch (e: Exception) { lastErr = e.javaClass.simpleName }
            }
            var total = 0
            try {
                // total stays 0 when nothing was parsed, and in that case listTotal keeps its old
                // value.
                if (n > 0) total = DomainArchive.merge(app, arr, n)
                DomainArchive.mergeRules(app, rules)
            } catch (e: Exception) { lastErr = e.javaClass.simpleName }
            // Kontrol zamanı her seferinde yazılır; "güncellendi" damgası yalnız
            // en az bir kaynak başarıyla alındıysa basılır.
            val ed = prefs(app).edit().putLong("listCheckedAt", System.currentTimeMillis())
            // A success clears listError; when every source fails, the last exception name is
            // stored, or a fixed message if none was caught.
            if (ok > 0) ed.putLong("listUpdatedAt", System.currentTimeMillis())
                .putString("listError", "")
            else ed.putString("listError", lastErr.ifEmpty { "liste alınamadı" })
            if (total > 0) ed.putInt("listTotal", total)
            ed.apply()
            // The blocklist is reloaded even when every source failed, so it reflects the archive
            // as it stands.
            Blocklist.load(app)
            running = false
            // done runs on this background thread after running has been cleared.
            done?.invoke()
        }, "vellania-list").start()
    }
}
