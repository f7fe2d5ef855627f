/*
 * Turns a day's prayer times, given as "HH:mm" strings, into broadcast alarms that wake
 * PrayerAlarmReceiver, with one alarm per entry in PRAYERS. scheduleAll first saves the times and
 * an enabled flag to private preferences. rescheduleFromCache later rebuilds the same alarms from
 * those saved values, and cancelAll removes the alarms and clears the flag. Each prayer's
 * PendingIntent uses REQUEST_CODE_BASE plus that prayer's PRAYERS index, so scheduling and
 * cancelling refer to the same alarm slot. Only times still ahead of the current moment on the
 * current day are set.
 */
package com.example.data.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.example.data.models.PrayerTimesData
import java.util.Calendar

/**
 * Vakit alarmlarını kurar. Günlük vakitler cihaz alarm servisine kaydedilir;
 * yeniden kurulum için vakitler de kalıcı olarak saklanır.
 */
object PrayerAlarmScheduler {

    private const val PREFS_NAME = "hac_prayer_alarm_prefs"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_IMSAK = "imsak"
    private const val KEY_GUNES = "gunes"
    private const val KEY_OGLE = "ogle"
    private const val KEY_IKINDI = "ikindi"
    private const val KEY_AKSAM = "aksam"
    private const val KEY_YATSI = "yatsi"

    /**
     * Request codes run from 7100 to 7104, one for each PRAYERS index.
     */
    private const val REQUEST_CODE_BASE = 7100

    /** Kurulacak vakitler (Güneş hariç). */
    private val PRAYERS = listOf(
        "İmsak" to KEY_IMSAK,
        "Öğle" to KEY_OGLE,
        "İkindi" to KEY_IKINDI,
        "Akşam" to KEY_AKSAM,
        "Yatsı" to KEY_YATSI
    )

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** "HH:mm" formatını bugünün Calendar'ına çevirir (format geçersizse null). */
    private fun parseToday(hhmm: String): Calendar? {
        // The string is split on the colon and non-numeric pieces are dropped: "05:30" gives [5,
        // 30], while "5:3x" keeps only [5] and is rejected by the size check.
        val parts = hhmm.split(":").mapNotNull { it.trim().toIntOrNull() }
        if (parts.size != 2) return null
        // The date stays today's, and the time is rebuilt from hour and minute with seconds and
        // milliseconds zeroed, so "13:05" becomes 13:05:00.000 today.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, parts[0])
            set(Calendar.MINUTE, parts[1])
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal
    }

    private fun pendingIntent(context: Context, requestCode: Int, prayerName: String): PendingIntent {
        val intent = Intent(context, PrayerAlarmReceiver::class.java).apply {
            putExtra(PrayerAlarmReceiver.EXTRA_PRAYER_NAME, prayerName)
        }
        // FLAG_UPDATE_CURRENT replaces the prayer-name extra on an existing PendingIntent with the
        // same request code, and FLAG_IMMUTABLE is required for apps targeting Android 12 or
        // later.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /** Tüm vakit alarmlarını iptal eder. */
    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Each prayer's PendingIntent is rebuilt with its own request code so that AlarmManager
        // can match and cancel it.
        PRAYERS.forEachIndexed { index, (name, _) ->
            alarmManager.cancel(pendingIntent(context, REQUEST_CODE_BASE + index, name))
        }
        // With the flag false, rescheduleFromCache does nothing until scheduleAll runs again.
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply()
    }

    /**
     * Verilen günlük vakitleri kurar. Geçmiş (bugün için) vakitler atlanır.
     */
    fun scheduleAll(context: Context, times: PrayerTimesData) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before Android 12 exact alarms need no check; from Android 12 on, canScheduleExactAlarms
        // decides between exact and inexact alarms.
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()
        // The current time is read once, so every prayer is compared against the same moment.
        val now = Calendar.getInstance()

        // Güneş is not included, and times.gunes is never read here.
        val map = mapOf(
            KEY_IMSAK to times.imsak,
            KEY_OGLE to times.ogle,
            KEY_IKINDI to times.ikindi,
            KEY_AKSAM to times.aksam,
            KEY_YATSI to times.yatsi
        )

        // Vakitleri de sakla — yeniden kurulum için
        prefs(context).edit().apply {
            // All five times are stored, including ones already past today, before any alarm is
            // set.
            putBoolean(KEY_ENABLED, true)
            map.forEach { (key, value) -> putString(key, value) }
        }.apply()

        PRAYERS.forEachIndexed { index, (prayerName, key) ->
            val hhmm = map[key] ?: return@forEachIndexed
            // If a time fails to parse, that prayer is skipped before the cancel below, so any
            // alarm already set for its slot stays in place.
            val target = parseToday(hhmm) ?: return@forEachIndexed
            val pi = pendingIntent(context, REQUEST_CODE_BASE + index, prayerName)
            // Önce varsa eskisini iptal et
            alarmManager.cancel(pi)
            // Sadece gelecekteki vakitleri kur
            if (target.after(now)) {
                if (canExact) {
                    // RTC_WAKEUP follows wall-clock time and wakes the device, and this call also
                    // fires during Doze.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, target.timeInMillis, pi
                    )
                } else {
                    // Android 12+ exact alarm izni verilmemişse inexact fallback
                    alarmManager.set(AlarmManager.RTC_WAKEUP, target.timeInMillis, pi)
                }
            }
        }
    }

    /**
     * Kalıcı olarak saklanan vakitleri okuyup alarmları yeniden kurar.
     */
    fun rescheduleFromCache(context: Context) {
        val p = prefs(context)
        // Nothing is rescheduled after cancelAll or if nothing was ever saved, and one missing
        // time stops the whole reschedule.
        if (!p.getBoolean(KEY_ENABLED, false)) return
        val imsak = p.getString(KEY_IMSAK, null) ?: return
        val ogle = p.getString(KEY_OGLE, null) ?: return
        val ikindi = p.getString(KEY_IKINDI, null) ?: return
        val aksam = p.getString(KEY_AKSAM, null) ?: return
        val yatsi = p.getString(KEY_YATSI, null) ?: return

        // Going through scheduleAll writes the same values back and sets the enabled flag again.
        scheduleAll(
            context = context,
            times = PrayerTimesData(
                imsak = imsak,
                gunes = "",
                ogle = ogle,
                ikindi = ikindi,
                aksam = aksam,
                yatsi = yatsi
            )
        )
    }
}
