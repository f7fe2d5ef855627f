/*
 * Posts the app's four kinds of notification through one private builder. On Android 8 and later,
 * initChannels has to run before any show call, because the system does not display a notification
 * posted to a channel that does not exist. Each kind has a fixed notification id. A new prayer,
 * SOS, walkie or announcement notification therefore replaces the previous one of the same kind
 * instead of stacking, while notifications of different kinds stay side by side.
 */
package com.example.data.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Vakit, SOS, telsiz ve duyuru bildirimleri. Each kind has its own channel, so a user can mute
 * one without the others; the SOS channel is the only one with high importance.
 */
object HacNotificationHelper {

    /**
     * The system stores the user's per-channel settings under these ids, so renaming an id creates
     * a fresh channel with default settings.
     */
    private const val CHANNEL_PRAYER = "prayer_times"
    private const val CHANNEL_PANIC = "panic_sos"
    private const val CHANNEL_WALKIE = "walkie_talkie"
    private const val CHANNEL_ANNOUNCEMENT = "announcements"

    private const val ID_PRAYER = 1001
    private const val ID_PANIC = 1002
    private const val ID_WALKIE = 1003
    private const val ID_ANNOUNCEMENT = 1004

    fun initChannels(context: Context) {
        // Android versions below 8 have no channels, and NotificationCompat ignores the channel id
        // there, so returning early is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating a channel that already exists keeps the importance the user set for it, so
        // this can run on every start.
        listOf(
            NotificationChannel(CHANNEL_PRAYER, "Namaz Vakitleri", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_PANIC, "Acil Durum (SOS)", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_WALKIE, "Telsiz", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_ANNOUNCEMENT, "Duyurular", NotificationManager.IMPORTANCE_DEFAULT)
        ).forEach { manager.createNotificationChannel(it) }
    }

    fun showPrayerNotification(context: Context, prayerName: String) =
        show(context, CHANNEL_PRAYER, ID_PRAYER, "$prayerName Vakti", "$prayerName namazı vakti girdi.")

    fun showPanicSosNotification(context: Context, pilgrimName: String, location: String, emergencyPhone: String) =
        show(
            context, CHANNEL_PANIC, ID_PANIC, "ACİL DURUM: $pilgrimName",
            "Konum: $location · Telefon: $emergencyPhone"
        )

    fun showWalkieNotification(context: Context, senderName: String, role: String, channel: String) =
        show(context, CHANNEL_WALKIE, ID_WALKIE, "Telsiz · $channel", "$senderName ($role) sesli mesaj gönderdi.")

    fun showAnnouncementNotification(context: Context, title: String, content: String) =
        show(context, CHANNEL_ANNOUNCEMENT, ID_ANNOUNCEMENT, title, content)

    /**
     * BigTextStyle lets the expanded notification show the whole text, such as a long SOS location
     * line that the one-line content text would cut off; setAutoCancel removes the notification
     * when it is tapped.
     */
    private fun show(context: Context, channel: String, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
