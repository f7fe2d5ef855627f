/*
 * Builds the home dashboard as a lazy list read from uiState: a greeting, a prayer-times card, an
 * optional saying of the day and a grid of shortcut tiles to the other tabs. Every interaction is
 * forwarded as a callback: tab selection, alarm toggle and text to speak. The next prayer, the
 * countdown and the alarm switch all come straight from uiState.prayerTimes, so the countdown
 * moves only when that state is refreshed from outside. The screen holds no state of its own.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.SectionTitle
import com.example.ui.components.icon
import com.example.ui.components.title
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacUiState
import java.util.Locale

/** Selam, namaz vakitleri ve geri sayım, vakit alarmı, günün sözü ve diğer bölümlere kısayollar. */
@Composable
fun HomeScreen(
    uiState: HacUiState,
    onSelectTab: (AppNavTab) -> Unit,
    onToggleAlarm: () -> Unit,
    onSpeak: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    val times = uiState.prayerTimes
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text("Esselâmü Aleyküm,", color = colors.textSecondary, fontSize = 13.sp)
            // Prefers the signed-in user's name and falls back to the profile name when
            // currentUser is null.
            Text(uiState.currentUser?.fullName ?: uiState.profile.fullName, color = colors.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        item {
            HacCard(borderColor = colors.gold) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Uppercased with the Turkish locale so a dotted i maps to İ, so "medine"
                        // becomes "MEDİNE" rather than "MEDINE".
                        SectionTitle(times.currentCity.uppercase(Locale.forLanguageTag("tr")))
                        Text(times.hijriDate, color = colors.textSecondary, fontSize = 11.sp)
                    }
                    // Reads a sentence of the form "Sıradaki vakit <name>, kalan süre <time>",
                    // built from the same two fields the card displays below.
                    IconButton(onClick = { onSpeak("Sıradaki vakit ${times.nextPrayerName}, kalan süre ${times.remainingTime}") }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "Vakti Oku", tint = colors.accent)
                    }
                }
                Text("Sıradaki: ${times.nextPrayerName}", color = colors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(times.remainingTime, color = colors.textPrimary, fontSize = 34.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.size(8.dp))
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    // Six fixed columns in daily order. The Turkish labels double as match keys
                    // for nextPrayerName, so a column turns gold only when nextPrayerName equals
                    // its label exactly: "Öğle" matches, but "Ogle" highlights no column.
                    listOf(
                        "İmsak" to times.imsak, "Güneş" to times.gunes, "Öğle" to times.ogle,
                        "İkindi" to times.ikindi, "Akşam" to times.aksam, "Yatsı" to times.yatsi
                    ).forEach { (name, time) ->
                        val next = name == times.nextPrayerName
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(name, color = if (next) colors.gold else colors.textSecondary, fontSize = 10.sp)
                            Text(time, color = if (next) colors.gold else colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 8.dp)) {
                    Text("Vakit Alarmı (${times.soundType})", color = colors.textPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    // The new checked value is ignored and onToggleAlarm is called. The switch
                    // shows isAlarmActive, so it moves only after the caller flips that flag,
                    // which the settings screen also toggles.
                    Switch(checked = times.isAlarmActive, onCheckedChange = { onToggleAlarm() })
                }
            }
        }
        // The saying card is added only for non-blank text, so a blank or whitespace-only saying
        // removes the item entirely.
        if (uiState.akdahDailyMaxime.isNotBlank()) {
            item {
                HacCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.FormatQuote, contentDescription = null, tint = colors.gold)
                        Column(modifier = Modifier.padding(start = 8.dp)) {
                            SectionTitle("GÜNÜN SÖZÜ")
                            Text(uiState.akdahDailyMaxime, color = colors.textPrimary, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
        // Every tab except HOME, in declaration order, split into rows of three. With seven
        // remaining tabs the rows hold 3, 3 and 1. Each row is its own lazy item.
        AppNavTab.entries.filter { it != AppNavTab.HOME }.chunked(3).forEach { row ->
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every tile has weight 1, so the tiles share the row width equally and a
                    // shorter last row spreads its tiles wider. Clip comes before background,
                    // border and clickable so all three follow the rounded shape. Padding comes
                    // after clickable so the padded area also reacts to taps.
                    row.forEach { tab ->
                        Column(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(colors.card)
                                .border(1.dp, colors.border, RoundedCornerShape(14.dp))
                                .clickable { onSelectTab(tab) }.padding(vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(tab.icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(26.dp))
                            Text(tab.title, color = colors.textPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                }
            }
        }
    }
}
