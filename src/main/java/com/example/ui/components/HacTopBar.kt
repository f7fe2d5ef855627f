/*
 * Draws the top bar from HacUiState: the active tab's title, the user's name, and buttons that
 * report mute, theme, settings and hub actions through callbacks. The only state it keeps is
 * whether the theme menu is open. The chosen theme, the mute flag and the tab all come back in
 * through uiState.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AppThemeMode
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab
import com.example.ui.viewmodels.HacUiState

/** Title of the active tab and the signed-in user, with mute, theme, settings and hub buttons. */
@Composable
fun HacTopBar(
    uiState: HacUiState,
    onSelectTab: (AppNavTab) -> Unit,
    onToggleMute: () -> Unit,
    onSetTheme: (AppThemeMode) -> Unit,
    onOpenHub: () -> Unit
) {
    val colors = LocalCustomColors.current
    // This flag is held with remember, so no caller sees it and the menu starts closed whenever
    // the bar enters composition again.
    var themeMenuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.card).statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(uiState.activeTab.title, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
            // When no one is signed in, meaning currentUser is null, the line falls back to the
            // profile's name.
            Text(
                uiState.currentUser?.fullName ?: uiState.profile.fullName,
                color = colors.textSecondary, fontSize = 11.sp
            )
        }
        IconButton(onClick = onToggleMute) {
            // The icon and the red tint show the current state, while the description names the
            // action a tap performs: it reads "Sesi Aç" while muted.
            Icon(
                if (uiState.isMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                contentDescription = if (uiState.isMuted) "Sesi Aç" else "Sesi Kapat",
                tint = if (uiState.isMuted) colors.panicRed else colors.accent
            )
        }
        IconButton(onClick = { themeMenuOpen = true }) {
            Icon(Icons.Filled.Palette, contentDescription = "Tema", tint = colors.gold)
            // The menu is declared inside the palette button so it opens anchored to that button;
            // onDismissRequest closes it on an outside tap or a back press.
            DropdownMenu(expanded = themeMenuOpen, onDismissRequest = { themeMenuOpen = false }) {
                // Lists every AppThemeMode and puts a "✓ " prefix on the current one, giving for
                // example "✓ Mavi Gece".
                AppThemeMode.entries.forEach { mode ->
                    DropdownMenuItem(
                        text = { Text((if (mode == uiState.themeMode) "✓ " else "") + mode.title) },
                        onClick = {
                            themeMenuOpen = false
                            onSetTheme(mode)
                        }
                    )
                }
            }
        }
        // Settings is reached by selecting its tab directly, with no separate callback.
        IconButton(onClick = { onSelectTab(AppNavTab.SETTINGS) }) {
            Icon(Icons.Filled.Settings, contentDescription = "Ayarlar", tint = colors.textSecondary)
        }
        IconButton(onClick = onOpenHub) {
            Icon(Icons.Filled.Apps, contentDescription = "Tüm Bölümler", tint = colors.accent)
        }
    }
}
