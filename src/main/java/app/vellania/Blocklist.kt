package app.vellania

import android.content.Context

/**
 * Çevrimdışı alan adı filtresi: alan kümesi + arşiv + anahtar kelime + regex.
 * kaynak: assets/blocklist.txt + assets/triggers.txt + kural dosyası + elle eklediklerin
 */
object Blocklist {
    @Volatile private var domains: Set<String> = emptySet()
    // Arşiv: alan adı hash'leri, çalışma zamanında DomainArchive'den okunur.
    @Volatile private var archive: LongArray = LongArray(0)
    @Volatile private var keywords: List<String> = emptyList()
    @Volatile private var trigPrefix: List<String> = emptyList() // !öneki  → prefix
    @Volatile private var trigExact: Set<String> = emptySet()    // !=tam   → tam-kelime
    @Volatile private var trigPhrase: List<String> = emptyList() // !a b    → ifade
    @Volatile private var patterns: List<Regex> = emptyList()
    @Volatile private var stamp: String = ""   // yükleme kaynaklarının imzası

    fun triggerHit(text: String): Boolean {
    if (text.isBlank()) return false
    val tokens = Regex("").split(norm(text.take(500))).filter { it.isNotEmpty() }
    val pre = trigPrefix
    val exact = trigExact
    for (t in tokens) {
    if (t in exact || pre.any { t.startsWith(it) }) return true
    }
    val joined = tokens.joinToString(" ")
    if (trigPhrase.any { joined.contains(it) }) return true

    // Bitişik kaçırma güvenlik ağı: boşluksuz birleştirilmiş metinde ≥5 harfli bir
    // önek kökü geçiyorsa ve tek harfli parça sayısı ≥3 ise tetikle.
    val joinedNs = tokens.joinToString("")
    val softRoot = pre.firstOrNull { it.length >= 5 && joinedNs.contains(it) }
    if (softRoot != null && tokens.count { it.length == 1 } >= 3) return true

    return textHit(text.lowercase().take(300))
    }

    // Kelime tabanlı arama: ≥4 harfli parçalarda anahtar kelime geçiyor mu.
    fun textHit(text: String): Boolean {
    val low = text.lowercase()
    if (low.length > 300) return false
    val tokens = Regex("").split(low).filter { it.length >= 4 }
    val kws = keywords
    return tokens.any { t -> kws.any { t.contains(it) } }
    }

    // Türkçe harf katlama ve yaygın leet varyantlarını tek temsile indirger.
    fun norm(s: String): String {
    val sb = StringBuilder(s.length)
    for (ch in s.lowercase()) sb.append(when (ch) {
    'ı', 'i', '\u0307' -> ""
    'ş' -> ""
    'ğ' -> ""
    'ü' -> ""
    'ö' -> ""
    'ç' -> ""
    '4', '@' -> ""
    '3' -> ""
    '0' -> ""
    '1' -> ""
    '5', '$' -> ""
    '7' -> ""
    else -> ch.toString()
    })
    return sb.toString()
    }

    private val allow = listOf(
    "", "", "", "",
    "", ""
    )

    private val decided = object : LinkedHashMap<String, Boolean>(512, 0.75f, true) {
    override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 3000
    }
    @Volatile private var decidedFor: Any? = null // liste referansları değişirse temizlenir (load sonrası)

    private fun customSet(c: Context): Set<String> =
    c.getSharedPreferences("vellania", Context.MODE_PRIVATE).getStringSet("custom", emptySet()) ?: emptySet()

    /** Yükleme kaynaklarının imzası (dosya boyutları + tarihleri). Değişmediyse load gereksiz. */
    private fun stampOf(c: Context): String {
    val ap = DomainArchive.file(c)
    val rr = DomainArchive.rulesFile(c)
    return "${ap.lastModified()}:${ap.length()}|${rr.lastModified()}:${rr.length()}|${customSet(c).hashCode()}"
    }

    fun ensure(c: Context) { if (stamp != stampOf(c)) load(c) }

    @Synchronized
    fun load(c: Context) {
    val set = HashSet<String>()
    val kws = LinkedHashSet<String>()
    val pats = ArrayList<Regex>()
    val seenPats = HashSet<String>()
    val trigPre = LinkedHashSet<String>()
    val trigExact = HashSet<String>()
    val trigPhr = LinkedHashSet<String>()
    fun trig(raw: String) {
        val n = norm(raw).trim()
        when {
            n.startsWith("=") -> norm(n.substring(1)).trim().takeIf { it.length >= 2 }?.let { trigExact.add(it) }
            ' ' in n -> n.split(Regex("")).joinToString(" ").takeIf { it.length >= 4 }?.let { trigPhr.add(it) }
            n.length >= 3 -> trigPre.add(n)
        }
    }
    fun take(raw: String) {
        val l = raw.trim().lowercase()
        if (l.isEmpty() || l.startsWith("#")) return
        if (l.startsWith("!")) { // tetikleyici
            trig(l.substring(1))
            return
        }
        if (l.startsWith("~")) { // anahtar kelime
            if (l.length > 3) kws.add(l.substring(1))
            return
        }
        if (l.length > 2 && l.startsWith("/") && l.endsWith("/")) {
            // The regex keeps its case (\D lowercased would become \d) and matches ignoring case.
            val r = raw.trim()
            if (seenPats.add(r)) try { pats.add(Regex(r.substring(1, r.length - 1), RegexOption.IGNORE_CASE)) } catch (_: Exception) {}
            return
        }
        (ListUpdater.domainOf(l) ?: l.takeIf { Regex("").matches(it) })?.let { set.add(it) }
    }
    try {
        c.assets.open("blocklist.txt").bufferedReader().useLines { lines -> lines.forEach(::take) }
    } catch (_: Exception) {}
    // yerleşik tetikleyiciler
    try {
        c.assets.open("triggers.txt").bufferedReader().useLines { lines ->
            lines.forEach { raw ->
                val l = raw.trim()
                if (l.isEmpty() || l.startsWith("#")) return@forEach
                trig(l)
            }
        }
    } catch (_: Exception) {}
    try {
        DomainArchive.rulesFile(c).takeIf { it.exists() }?.inputStream()?.bufferedReader()?.useLines { lines -> lines.forEach(::take) }
    } catch (_: Exception) {}
    set.addAll(customSet(c))
    val a = DomainArchive.read(c) // arşiv çalışma zamanında okunur
    domains = set
    archive = a
    keywords = kws.toList()
    patterns = pats
    trigPrefix = trigPre.toList()
    this.trigExact = trigExact
    trigPhrase = trigPhr.toList()
    countDomains = set.size + a.size
    countKeywords = kws.size
    countPatterns = pats.size
    stamp = stampOf(c)
    }
    @Volatile var countDomains = 0
        private set
    @Volatile var countKeywords = 0
        private set
    @Volatile var countPatterns = 0
        private set

    fun blocked(name: String): Boolean {
    val n = name.lowercase().trimEnd(*charArrayOf())
    if (n.isEmpty()) return false
    // liste referansları değiştiyse (yeni yükleme) karar önbelleği öncekini yansıtıyordu → temizle.
    val listsKey = listOf(domains, archive, keywords, patterns, allow)
    synchronized(decided) {
        if (decidedFor != null) {
            val same = (decidedFor as List<*>).zip(listsKey).all { (x, y) -> x === y }
            if (!same) { decided.clear(); decidedFor = listsKey }
            else decided[n]?.let { return it }
        } else { decided.clear(); decidedFor = listsKey }
    }
    val result = blockedRaw(n)
    synchronized(decided) { decided[n] = result }
    return result
    }

    private fun blockedRaw(n: String): Boolean {
    if (n.isEmpty()) return false

    // 1) Tam eşleşme / üst alan adları (alan kümesi) — ucuz
    var h = n
    while (true) {
    if (h in domains) return true
    val i = h.indexOf('.')
    if (i < 0) break
    h = h.substring(i + 1)
    }

    // 2) İzin listesi: tam eşleşme veya alt alan adı
    if (allow.any { n == it || n.endsWith(".$it") }) return false

    // 3) Arşiv: alan adı ve üst alan adlarının hash'leri
    val a = archive
    h = n
    while (true) {
    if (DomainArchive.contains(a, DomainArchive.hash(h))) return true
    val i = h.indexOf('.')
    if (i < 0) break
    h = h.substring(i + 1)
    }

    // 4) Anahtar kelimeler — alan adı parçalara bölünür, son parça (TLD) atlanır;
    // parçalarda anahtar kelime geçiyorsa engellenir.
    val parts = n.split(*charArrayOf())
    val labels = if (parts.size > 1) parts.dropLast(1) else parts
    val kws = keywords
    if (labels.any { lab -> kws.any { lab.contains(it) } }) return true

    // 5) Kalıpsal regex — en yavaş, son çare
    return patterns.any { it.containsMatchIn(n) }
    }
}
