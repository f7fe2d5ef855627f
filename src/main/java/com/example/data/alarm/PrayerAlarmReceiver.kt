/*
 * Handles the broadcast a prayer alarm fires and shows a notification for the prayer named in the
 * intent extra, creating notification channels first.
 */
package com.example.data.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.data.notifications.HacNotificationHelper

/**
 * Alarm tetiklenince ilgili vakit bildirimini gösterir.
 */
class PrayerAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the prayer-name extra is ignored, and no notification is shown.
        val prayerName = intent.getStringExtra(EXTRA_PRAYER_NAME) ?: return
        HacNotificationHelper.initChannels(context)
        HacNotificationHelper.showPrayerNotification(context, prayerName)
    }

    companion object {
        const val EXTRA_PRAYER_NAME = "prayer_name"
    }
}
