package app.vellania

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Blocked targets, newest first, for Bridge.recent(); the "blocked" count for status and sync. */
object BlockLog {
    private const val MAX = 50

    @Synchronized
    fun record(c: Context, what: String) {
        val p = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)
        val old = try { JSONArray(p.getString("recent", "[]")) } catch (_: Exception) { JSONArray() }
        val nu = JSONArray().put(JSONObject().put("d", what).put("t", System.currentTimeMillis()))
        for (i in 0 until minOf(old.length(), MAX - 1)) nu.put(old.get(i))
        p.edit().putString("recent", nu.toString())
            .putInt("blocked", p.getInt("blocked", 0) + 1).commit()
    }
}
