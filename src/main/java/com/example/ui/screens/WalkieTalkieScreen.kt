/*
 * Draws the walkie-talkie tab as one lazily composed list built only from HacUiState: a row of
 * channel chips, a push-to-talk card, a count header and one card per voice message of the active
 * channel. The screen holds no state of its own. Every tap goes up through a callback, and the new
 * selection, recording flag or message list comes back in the next uiState. Start and stop of
 * recording reach PushToTalkButton as two separate callbacks, so the caller sees the press and the
 * release as distinct events.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.PushToTalkButton
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * Each pair is a channel key, followed by its on-screen label. The key is what onSelectChannel
 * receives and what message channels are compared with, by exact string equality, including the
 * dotted capital İ.
 */
private val CHANNELS = listOf("KAFİLE" to "Kafile", "REHBER_OZEL" to "Rehber Özel", "SUPER_ADMIN" to "Koordinasyon")

/** Telsiz: kanal seçimi, bas-konuş ve kanalın sesli mesajları. */
@Composable
fun WalkieTalkieScreen(
    uiState: HacUiState,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    onSelectChannel: (String) -> Unit,
    onSpeak: (String) -> Unit,
    onPlayAudio: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    // Recomputed on every recomposition. If no message carries the active channel, or
    // activeWalkieChannel matches no key in CHANNELS, the list is empty and the header shows (0).
    val messages = uiState.walkieMessages.filter { it.channel == uiState.activeWalkieChannel }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                CHANNELS.forEach { (channel, label) ->
                    FilterChip(
                        selected = channel == uiState.activeWalkieChannel,
                        onClick = { onSelectChannel(channel) },
                        label = { Text(label, fontSize = 11.sp) }
                    )
                }
            }
        }
        item {
            HacCard(borderColor = if (uiState.isWalkieRecording) colors.panicRed else colors.accent) {
                // Only an explicit false hides the controls. With no current agency the safe call
                // gives null, null == false is false, and push-to-talk is shown.
                if (uiState.currentAgency?.isWalkieEnabled == false) {
                    Text("Telsiz bu acente için kapalı. Kafile yetkilinizle görüşün.", color = colors.panicRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                } else {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The same isWalkieRecording flag drives this button, the card border and
                        // the hint text below, so all three switch together when the state
                        // changes.
                        PushToTalkButton(onStartRecording, onStopRecording, uiState.isWalkieRecording, size = 96)
                        Text(
                            if (uiState.isWalkieRecording) "Kayıt yapılıyor… bırakınca gönderilir" else "Konuşmak için basılı tutun",
                            color = if (uiState.isWalkieRecording) colors.panicRed else colors.textSecondary,
                            fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }
        }
        item { SectionTitle("KANAL MESAJLARI (${messages.size})") }
        // Items are keyed by message id, so ids must be unique within the filtered list; a
        // repeated key makes LazyColumn throw.
        items(messages, key = { it.id }) { msg ->
            HacCard(borderColor = if (msg.isUrgent) colors.panicRed else colors.border) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            msg.senderName + (if (msg.isMine) " (Siz)" else "") + (if (msg.isUrgent) " · ACİL" else ""),
                            color = if (msg.isUrgent) colors.panicRed else colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold
                        )
                        Text("${msg.senderRole} · ${msg.durationSec} sn · ${msg.timeText}", color = colors.textSecondary, fontSize = 11.sp)
                    }
                    // A blank audioUrl drops the play button, while the read-aloud button below is
                    // always shown.
                    if (msg.audioUrl.isNotBlank()) {
                        IconButton(onClick = { onPlayAudio(msg.audioUrl) }) {
                            Icon(Icons.Filled.PlayArrow, contentDescription = "Dinle", tint = colors.successGreen)
                        }
                    }
                    // Builds the spoken sentence from the message fields. For sender "Hacı 3" with
                    // role "Hacı" and a 3-second clip it is "Hacı 3, Hacı, 3 saniyelik sesli
                    // mesaj".
                    IconButton(onClick = { onSpeak("${msg.senderName}, ${msg.senderRole}, ${msg.durationSec} saniyelik sesli mesaj") }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "Mesajı Oku", tint = colors.accent)
                    }
                }
            }
        }
    }
}
