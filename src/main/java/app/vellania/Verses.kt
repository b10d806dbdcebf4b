/*
 * Supplies (arabic, meaning) verse pairs, either from a custom JSON list in the "vellania"
 * preferences or from a bundled asset, and hands them out in a rotating shuffled order. all
 * chooses the source and is reread on every call. next stores the remaining indices of the current
 * pass and the last shown index in those same preferences, so the rotation survives restarts.
 */
package app.vellania

import android.content.Context
import org.json.JSONArray

/**
 * Verse lexicon. Verses are handed out in a shuffled order that repeats:
 * every verse is shown before any repeats, and a new pass never starts on the
 * verse shown last. Built-in list (assets/verses.txt) unless a custom list is
 * stored under [KEY] as a JSON array of [arabic, meaning] pairs.
 */
object Verses {
    const val KEY = "verses_json"
    private const val ORDER = "verses_order" // remaining order for this pass, comma-separated

    /** Parse the JSON pairs; anything malformed yields an empty list (caller falls back). */
    fun parseJson(json: String): List<Pair<String, String>> = runCatching {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                // Skips entries that are not arrays; pairs with blank text on either side are
                // dropped.
                val p = arr.optJSONArray(i) ?: continue
                val ar = p.optString(0).trim()
                val meaning = p.optString(1).trim()
                if (ar.isNotEmpty() && meaning.isNotEmpty()) add(ar to meaning)
            }
        }
    }.getOrDefault(emptyList())

    /** The shipped list (bundled verses.txt, one `arabic | anlamı` per line). */
    private fun defaults(c: Context): List<Pair<String, String>> = runCatching {
        c.assets.open("verses.txt").bufferedReader().useLines { lines ->
            lines.mapNotNull { l -> l.indexOf('|').takeIf { it >= 0 }?.let { l.substring(0, it).trim() to l.substring(it+1).trim() } }
                 .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.toList()
        }
    }.getOrDefault(emptyList())

    /** Custom list if it parses to at least one pair; otherwise the built-in set. */
    fun all(c: Context): List<Pair<String, String>> =
        parseJson(c.getSharedPreferences("vellania", Context.MODE_PRIVATE).getString(KEY, "") ?: "").ifEmpty { defaults(c) }

    /** Next verse in the pass-through-all-first rotation. */
    fun next(c: Context): Pair<String, String>? {
        val list = all(c)
        if (list.isEmpty()) return null
        val p = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)

        // Current pass order (indices not yet shown). Validate against current list —
        // the list may have been edited while a pass was in progress.
        val order = (p.getString(ORDER, "") ?: "")
            .split(',').mapNotNull { it.toIntOrNull() }
            .filter { it in list.indices }
            .ifEmpty {
                // New pass: shuffled, but never starting on the verse just shown.
                val lastShown = p.getInt("verses_last", -1)
                val fresh = list.indices.shuffled()
                // Example: for 3 verses shuffled to [2,0,1] with last shown 2, the order becomes
                // [0,1,2]. A single verse cannot be moved, so it repeats.
                if (fresh.size > 1 && fresh.first() == lastShown) fresh.drop(1) + fresh.first() else fresh
            }

        val idx = order.first()
        // When the final index is taken, the saved string is empty, and that triggers a fresh
        // shuffle on the next call.
        p.edit().putString(ORDER, order.drop(1).joinToString(",")).putInt("verses_last", idx).apply()
        return list[idx]
    }
}
