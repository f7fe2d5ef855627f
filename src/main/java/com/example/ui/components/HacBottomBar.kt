/*
 * Draws the bottom navigation row and the hold-to-talk microphone. HacBottomBar reads the theme
 * colours and lays out, in order, the first two MAIN_TABS, the talk button, the SOS circle, the
 * remaining tabs and a hub item. It keeps no state and reports every tap through its callbacks.
 * PushToTalkButton turns one press gesture into a start call on touch down and a stop call when
 * the press ends.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab

/**
 * The list is split around the centre buttons: take(2) puts HOME and MAP on the left and drop(2)
 * puts GUIDE and TASBIH on the right, so the row reads Home, Map, mic, SOS, Guide, Tasbih, Menu.
 */
private val MAIN_TABS = listOf(AppNavTab.HOME, AppNavTab.MAP, AppNavTab.GUIDE, AppNavTab.TASBIH)

/** Main tabs, the hub, push-to-talk (held down records) and the SOS button. */
@Composable
fun HacBottomBar(
    activeTab: AppNavTab,
    onSelectTab: (AppNavTab) -> Unit,
    onOpenHub: () -> Unit,
    onStartWalkie: () -> Unit,
    onStopWalkie: () -> Unit,
    onPanic: () -> Unit
) {
    val colors = LocalCustomColors.current
    Row(
        modifier = Modifier.fillMaxWidth().background(colors.card).navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only a tab listed in MAIN_TABS can be highlighted; when the active tab is SETTINGS, for
        // example, every item is drawn in textSecondary.
        MAIN_TABS.take(2).forEach { tab ->
            BarItem(tab.icon, tab.title, if (tab == activeTab) colors.gold else colors.textSecondary) { onSelectTab(tab) }
        }
        PushToTalkButton(onStartWalkie, onStopWalkie)
        // The SOS circle has no confirmation step: a single tap goes straight to onPanic.
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(colors.panicRed)
                .clickable(onClick = onPanic),
            contentAlignment = Alignment.Center
        ) {
            Text("SOS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
        MAIN_TABS.drop(2).forEach { tab ->
            BarItem(tab.icon, tab.title, if (tab == activeTab) colors.gold else colors.textSecondary) { onSelectTab(tab) }
        }
        // The hub item keeps the accent tint whatever tab is active.
        BarItem(Icons.Filled.Apps, "Menü", colors.accent, onOpenHub)
    }
}

@Composable
private fun BarItem(icon: ImageVector, label: String, tint: Color, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clip(CircleShape).clickable(onClick = onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
        Text(label, color = tint, fontSize = 9.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Recording runs while the button is held; lifting the finger stops and sends it. */
@Composable
fun PushToTalkButton(onStart: () -> Unit, onStop: () -> Unit, isRecording: Boolean = false, size: Int = 48) {
    val colors = LocalCustomColors.current
    // pointerInput is keyed on both callbacks, so the gesture detector restarts when they change
    // and a press always calls the current lambdas rather than the ones captured at first
    // composition.
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape)
            .background(if (isRecording) colors.panicRed else colors.accent)
            .semantics { contentDescription = "Bas Konuş" }
            .pointerInput(onStart, onStop) {
                // onPress runs for each touch. onStart fires at once, then tryAwaitRelease
                // suspends until the finger lifts or the gesture is cancelled, and onStop runs in
                // both cases, so every start is followed by a stop.
                detectTapGestures(onPress = {
                    onStart()
                    tryAwaitRelease()
                    onStop()
                })
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the button's size: the default 48 gives a 24 dp microphone.
        Icon(Icons.Filled.Mic, contentDescription = null, tint = colors.bg, modifier = Modifier.size((size / 2).dp))
    }
}
