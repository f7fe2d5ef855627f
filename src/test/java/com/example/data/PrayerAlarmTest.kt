/*
 * Checks PrayerAlarmScheduler and PrayerAlarmReceiver on Robolectric's shadow AlarmManager and
 * NotificationManager. Before each test the default time zone is shifted so that local time is
 * around noon. That fixes whether 06:00 and 18:00 are past or still to come, whatever the time of
 * the run. The original zone is restored afterwards.
 */
package com.example.data

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.alarm.PrayerAlarmReceiver
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.PrayerTimesData
import java.util.Calendar
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PrayerAlarmTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val alarms = shadowOf(alarmManager)
    private val defaultZone = TimeZone.getDefault()

    @Before
    fun middayHere() {
        // A zone in which it is now about noon, so 06:00 is past and 18:00 still to come.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // At 09 UTC the offset is 12 - 9 = +3, giving GMT+3 and local hour 12. At 00 UTC it is
        // GMT+12, and at 23 UTC GMT-11.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(12 - utcHour)))
    }

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    /**
     * Local hour of each scheduled alarm, sorted so the order of scheduling does not matter.
     */
    private fun triggerHours() = alarms.scheduledAlarms.map {
        Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.get(Calendar.HOUR_OF_DAY)
    }.sorted()

    @Test
    fun schedulesFutureTimesCancelsAndRebuildsFromCache() {
        // Imsak and öğle are already past at noon and yatsi cannot be parsed, so only ikindi and
        // akşam should be scheduled.
        val times = PrayerTimesData(imsak = "06:00", ogle = "11:00", ikindi = "18:00", aksam = "20:00", yatsi = "bozuk")
        PrayerAlarmScheduler.scheduleAll(context, times)
        assertEquals(listOf(18, 20), triggerHours())

        // Cancels through the AlarmManager alone, so the rebuild below must come from data that
        // scheduleAll stored.
        alarms.scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        PrayerAlarmScheduler.rescheduleFromCache(context)
        assertEquals(listOf(18, 20), triggerHours())

        PrayerAlarmScheduler.cancelAll(context)
        assertEquals(0, alarms.scheduledAlarms.size)
        // Nothing comes back after cancelAll, so cancelAll also clears what rescheduleFromCache
        // reads.
        PrayerAlarmScheduler.rescheduleFromCache(context)
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun receiverShowsNotificationAndDropsIntentWithoutName() {
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // An intent without the prayer name must show no notification.
        PrayerAlarmReceiver().onReceive(context, Intent())
        assertEquals(0, notifications.allNotifications.size)

        PrayerAlarmReceiver().onReceive(
            context, Intent().putExtra(PrayerAlarmReceiver.EXTRA_PRAYER_NAME, "Akşam")
        )
        val shown = notifications.allNotifications.single()
        assertEquals("Akşam Vakti", shadowOf(shown).contentTitle)
    }
}
