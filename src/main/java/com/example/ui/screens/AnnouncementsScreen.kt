/*
 * Renders the announcement list from HacUiState as one lazily built column of cards, each tinted
 * by its type and flagged when unread. The screen keeps no state of its own. Reading aloud goes
 * back to the caller through onSpeak, with the title and body joined into one string.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Kafile duyuruları; acil olanlar kırmızı, okunmamışlar "YENİ" ile işaretli. */
@Composable
fun AnnouncementsScreen(uiState: HacUiState, onSpeak: (String) -> Unit) {
    val colors = LocalCustomColors.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The empty-state line is added as its own item rather than replacing the list. Because
        // items() over an empty list adds nothing, only one of the two branches ever produces
        // rows.
        if (uiState.announcements.isEmpty()) {
            item { Text("Henüz duyuru yok.", color = colors.textSecondary, fontSize = 13.sp) }
        }
        // Rows are keyed by id so Compose keeps each row tied to its announcement when the list
        // changes order; LazyColumn rejects two items with the same key.
        items(uiState.announcements, key = { it.id }) { ann ->
            val urgent = ann.type == "urgent"
            val tint = if (urgent) colors.panicRed else colors.accent
            HacCard(borderColor = tint) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The badge text uses the screen background colour on a pill filled with the
                    // tint, so it reads as inverted against the card.
                    Text(
                        if (urgent) "ACİL" else "BİLGİ", color = colors.bg, fontSize = 9.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(tint).padding(horizontal = 6.dp, vertical = 2.dp)
                    )
                    if (!ann.isRead) {
                        Text("YENİ", color = colors.gold, fontSize = 9.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(start = 6.dp))
                    }
                    // The weighted spacer takes all leftover width, pushing the speak button to
                    // the far end of the row however many badges precede it.
                    Spacer(Modifier.weight(1f))
                    // Title and content are joined with a period and a space, e.g. title
                    // "Toplanma" and content "Saat 9" are spoken as "Toplanma. Saat 9".
                    IconButton(onClick = { onSpeak("${ann.title}. ${ann.content}") }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "Duyuruyu Oku", tint = colors.accent)
                    }
                }
                Text(ann.title, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black)
                Text(ann.content, color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                Text("${ann.authorName} · ${ann.timeAgo}", color = colors.textSecondary, fontSize = 11.sp)
            }
        }
    }
}
