/*
 * Immutable value holding six daily times as preformatted HH:mm strings, plus a countdown,
 * location, date and alarm settings; every field has a default, so a no-argument instance is fully
 * populated.
 */
package com.example.data.models

data class PrayerTimesData(
    val imsak: String = "05:08",
    val gunes: String = "06:26",
    val ogle: String = "12:32",
    val ikindi: String = "15:53",
    val aksam: String = "18:28",
    val yatsi: String = "19:46",
    val nextPrayerName: String = "İkindi",
    val remainingTime: String = "01:42:15",
    val currentCity: String = "Mekke-i Mükerreme",
    val hijriDate: String = "15 Şaban 1447",
    val isAlarmActive: Boolean = true,
    val soundType: String = "Mekke Ezanı"
)
