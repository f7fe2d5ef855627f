package com.example

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.data.alarm.PrayerAlarmScheduler

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Alarms do not survive a reboot or an update; re-arm today's stored prayer times.
        PrayerAlarmScheduler.rescheduleFromCache(this)
        // From Android 13 on, the prayer, SOS, walkie and announcement notifications need this grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The request does not block: setContent below runs at once, whatever the user later
            // answers.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        setContent(content = HacUmreApp.content)
    }
}
