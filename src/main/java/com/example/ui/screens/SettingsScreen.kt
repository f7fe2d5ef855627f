/*
 * Renders the settings screen as three cards read from uiState: theme choice, device and
 * notification switches, and the signed-in session with a logout button. Each control only calls
 * its callback; the selected chip and every switch position come back through uiState.
 * SettingSwitch is the shared label-and-switch row used by the four toggles.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.SectionTitle
import com.example.ui.components.title
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Tema, ses, vakit alarmı, düşme algılama ve cezbe modu ayarları; oturum ve çıkış. */
@Composable
fun SettingsScreen(
    uiState: HacUiState,
    onSetTheme: (AppThemeMode) -> Unit,
    onToggleMute: () -> Unit,
    onToggleAlarm: () -> Unit,
    onToggleFallDetection: () -> Unit,
    onToggleCezbe: () -> Unit,
    onLogout: () -> Unit
) {
    val colors = LocalCustomColors.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            HacCard {
                SectionTitle("TEMA")
                // Themes appear in declaration order, three chips per row. The chip whose mode
                // equals uiState.themeMode is marked selected.
                AppThemeMode.entries.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { mode ->
                            FilterChip(
                                selected = mode == uiState.themeMode,
                                onClick = { onSetTheme(mode) },
                                label = { Text(mode.title, fontSize = 11.sp) }
                            )
                        }
                    }
                }
            }
        }
        item {
            HacCard {
                SectionTitle("CİHAZ VE BİLDİRİMLER")
                // Checked means muted, because this label describes turning reading aloud off.
                SettingSwitch("Sesli okumayı kapat", uiState.isMuted, onToggleMute)
                // Same alarm flag and callback as the home screen's alarm switch.
                SettingSwitch("Vakit alarmı", uiState.prayerTimes.isAlarmActive, onToggleAlarm)
                SettingSwitch("Düşme algılama", uiState.isFallDetectionEnabled, onToggleFallDetection)
                SettingSwitch("Cezbe modu", uiState.isCezbeModeEnabled, onToggleCezbe)
            }
        }
        item {
            HacCard {
                SectionTitle("OTURUM")
                val user = uiState.currentUser
                Text(user?.fullName ?: "-", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // With no user, both lines fall back: the name shows "-" and the second line
                // starts with the bare separator, " · " followed by the role.
                Text("${user?.email ?: ""} · ${uiState.userRole}", color = colors.textSecondary, fontSize = 11.sp)
                // onLogout is passed straight through; nothing on this screen is cleared before it
                // runs.
                Button(
                    onClick = onLogout,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.panicRed, contentColor = Color.White)
                ) {
                    Text("Çıkış Yap", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * The label takes all spare width, so the switch sits at the right edge. The switch's new value is
 * ignored and onToggle is called, so the row shows the new position only after the caller changes
 * the value passed in as checked.
 */
@Composable
internal fun SettingSwitch(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, color = LocalCustomColors.current.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}
