/*
 * Shows the family portal from HacUiState.familyPortalData and the family message list, turning
 * user input into calls on the supplied callbacks. Three pieces of local state hold the draft
 * status, the draft message and the prayer-request switch. Each draft is cleared right after its
 * callback is invoked, without waiting for any result. The video card chooses between start and
 * end actions from portal.isVideoCallActive, so the button follows whatever state the caller
 * publishes. Messages follow the fixed cards, keyed by id, and each can be read aloud.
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
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.HacTextField
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Aile portalı: takip linki, canlı durum, görüntülü görüşme odası ve aile mesajları. */
@Composable
fun FamilyPortalScreen(
    uiState: HacUiState,
    onSendMessage: (String, Boolean) -> Unit,
    onUpdateLiveStatus: (String) -> Unit,
    onStartVideoCall: () -> Unit,
    onEndVideoCall: () -> Unit,
    onNewToken: () -> Unit,
    onSpeak: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    // The portal data is read once per composition and used without null checks, so every field
    // shown below comes straight from the current state.
    val portal = uiState.familyPortalData
    var status by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var isDua by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // When present, the feedback line is the first item in the list, above all cards, in gold
        // rather than the error red used on the login screen.
        uiState.feedbackMessage?.let { item { Text(it, color = colors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold) } }
        item {
            HacCard(borderColor = colors.gold) {
                SectionTitle("AİLE TAKİP LİNKİ")
                Text(portal.webLink, color = colors.accent, fontSize = 12.sp)
                // The token is shown as stored. onNewToken only asks the caller for a new link;
                // this card updates once the published state changes.
                Text("Güvenlik anahtarı: ${portal.accessToken}", color = colors.textSecondary, fontSize = 11.sp)
                OutlinedButton(onClick = onNewToken, modifier = Modifier.padding(top = 6.dp)) {
                    Text("Yeni Link Oluştur", color = colors.textPrimary)
                }
            }
        }
        item {
            HacCard {
                SectionTitle("CANLI DURUM", colors.accent)
                Text(portal.liveStatusMessage, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Son güncelleme: ${portal.lastLocationUpdate}", color = colors.textSecondary, fontSize = 11.sp)
                HacTextField(status, { status = it }, "Yeni durum")
                // The button is enabled only for non-blank input, so a status of only spaces
                // cannot be sent. Non-blank text is passed untrimmed, and the callback receives
                // the value before the field is reset to empty.
                Button(onClick = { onUpdateLiveStatus(status); status = "" }, enabled = status.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                    Text("Durumu Güncelle")
                }
            }
        }
        item {
            // The green border marks an active call; otherwise the card uses the normal border
            // colour.
            HacCard(borderColor = if (portal.isVideoCallActive) colors.successGreen else colors.border) {
                SectionTitle("GÖRÜNTÜLÜ GÖRÜŞME", colors.successGreen)
                Text(portal.videoRoomUrl, color = colors.textSecondary, fontSize = 11.sp)
                // Exactly one of the two buttons is shown, so starting and ending a call cannot
                // both be offered at once.
                if (portal.isVideoCallActive) {
                    Button(
                        onClick = onEndVideoCall, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.panicRed, contentColor = Color.White)
                    ) { Text("Görüşmeyi Bitir") }
                } else {
                    Button(
                        onClick = onStartVideoCall, modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.successGreen, contentColor = Color.White)
                    ) { Text("Görüntülü Arama Başlat") }
                }
            }
        }
        item {
            HacCard {
                SectionTitle("AİLEYE MESAJ", colors.accent)
                HacTextField(message, { message = it }, "Mesajınız")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Dua isteği", color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // The switch is not reset after sending, so a prayer request stays selected
                    // for the next message until it is turned off.
                    Switch(checked = isDua, onCheckedChange = { isDua = it })
                }
                // The message and the current switch value go together, and only the text field is
                // cleared afterwards.
                Button(onClick = { onSendMessage(message, isDua); message = "" }, enabled = message.isNotBlank(), modifier = Modifier.fillMaxWidth()) {
                    Text("Gönder")
                }
            }
        }
        // Messages are keyed by id, and the colour of each card shows whether the pilgrim sent it
        // or a family member did.
        items(uiState.familyMessages, key = { it.id }) { msg ->
            HacCard(borderColor = if (msg.isFromPilgrim) colors.accent else colors.gold) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The header adds optional tags after the sender and relation. For
                        // example, senderName "A", relation "Kardeş", a dua request and no video
                        // notice give "A · Kardeş · 🤲 DUA".
                        Text(
                            "${msg.senderName} · ${msg.relation}" + (if (msg.isDuaRequest) " · 🤲 DUA" else "") + (if (msg.isVideoCallNotice) " · 📹" else ""),
                            color = if (msg.isFromPilgrim) colors.accent else colors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                        Text(msg.messageText, color = colors.textPrimary, fontSize = 13.sp)
                        Text(msg.timestampText, color = colors.textMuted, fontSize = 10.sp)
                    }
                    // The message is spoken as the sender name, a colon, then the text.
                    IconButton(onClick = { onSpeak("${msg.senderName}: ${msg.messageText}") }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "Mesajı Oku", tint = colors.accent)
                    }
                }
            }
        }
    }
}
