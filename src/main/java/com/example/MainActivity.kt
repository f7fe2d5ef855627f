package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.data.alarm.PrayerAlarmScheduler

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Alarms do not survive a reboot or an update; re-arm today's stored prayer times.
        PrayerAlarmScheduler.rescheduleFromCache(this)
        setContent(content = ComposableSingletons_MainActivityKt.`lambda$_601144069`)
    }
}
