/*
 * Daily reminders. The page saves {"on": true, "times": ["09:00", "21:00"]}; schedule sets one
 * daily alarm per time, and each alarm shows a notification with the next verse.
 */
package app.vellania

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.util.Calendar

object Reminders {
    private const val KEY = "reminders"
    private const val CHANNEL = "vellania_hatirlatma"
    private const val MAX = 8

    private fun prefs(c: Context) = c.getSharedPreferences("vellania", Context.MODE_PRIVATE)

    fun save(c: Context, json: String) {
        val o = try { JSONObject(json) } catch (_: Exception) { return }
        prefs(c).edit().putString(KEY, o.toString()).commit()
        schedule(c)
    }

    /** (hour, minute) of each valid time while reminders are on. */
    private fun times(c: Context): List<Pair<Int, Int>> {
        val o = try { JSONObject(prefs(c).getString(KEY, "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
        if (!o.optBoolean("on")) return emptyList()
        val arr = o.optJSONArray("times") ?: return emptyList()
        return (0 until minOf(arr.length(), MAX)).mapNotNull { i ->
            val hm = arr.optString(i).split(':').mapNotNull { it.toIntOrNull() }
            if (hm.size == 2 && hm[0] in 0..23 && hm[1] in 0..59) hm[0] to hm[1] else null
        }
    }

    private fun alarm(c: Context, i: Int) = PendingIntent.getBroadcast(c, 100 + i,
        Intent(c, ReminderReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun schedule(c: Context) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (i in 0 until MAX) am.cancel(alarm(c, i))
        times(c).forEachIndexed { i, (h, m) ->
            val at = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
            }
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, at.timeInMillis, AlarmManager.INTERVAL_DAY, alarm(c, i))
        }
    }

    fun show(c: Context) {
        if (Build.VERSION.SDK_INT >= 33 &&
            c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val verse = Verses.next(c) ?: return
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Gagux hatırlatmaları", NotificationManager.IMPORTANCE_DEFAULT))
        val pi = PendingIntent.getActivity(c, 3,
            Intent(c, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif).setContentTitle(verse.first).setContentText(verse.second)
            .setStyle(Notification.BigTextStyle().bigText(verse.second))
            .setContentIntent(pi).setAutoCancel(true).build()
        nm.notify(4000, n)
    }
}

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) = Reminders.show(c)
}
