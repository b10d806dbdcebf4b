package app.vellania

import android.content.Context
import java.util.UUID

/** The licence key that the server's answer saves; no key is made here. */
object License {
    private fun prefs(c: Context) = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    /** A random id made once per install and kept. */
    @Synchronized
    fun devId(c: Context): String = prefs(c).getString("devId", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("devId", it).commit() }

    fun save(c: Context, key: String) { prefs(c).edit().putString("licKey", key).apply() }

    fun key(c: Context): String = prefs(c).getString("licKey", "") ?: ""
}
