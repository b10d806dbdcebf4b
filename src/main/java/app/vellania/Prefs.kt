package app.vellania

import android.content.Context

object Prefs {
    /** The self-block that Bridge.block() starts holds while the commitment runs. */
    fun blocked(c: Context): Boolean {
        val p = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)
        return p.getLong("blockedAt", 0) != 0L && p.getLong("commitEnd", 0) > System.currentTimeMillis()
    }
}
