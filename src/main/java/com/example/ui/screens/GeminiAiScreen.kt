/*
 * Lays out an AI chat with a header and clear action, a scrolling message list, suggestion chips
 * and a prompt field, all driven by HacUiState and callbacks. The prompt is the only local state,
 * and it is emptied as soon as onSend is called. The chips come from the newest non-user message,
 * so they change when a new reply arrives. Message text passes through boldMarkup, which turns
 * paired ** markers into bold spans.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacTextField
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Mürşid AI sohbeti: mesajlar, son cevabın önerileri, yazma alanı ve sesli okuma. */
@Composable
fun GeminiAiScreen(
    uiState: HacUiState,
    onSend: (String) -> Unit,
    onClear: () -> Unit,
    onSpeak: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    var prompt by remember { mutableStateOf("") }
    // lastOrNull finds the newest reply even when user messages follow it. If there is no reply,
    // or its suggestions are null, orEmpty yields an empty list and no chips are drawn.
    val suggestions = uiState.aiChatMessages.lastOrNull { !it.isUser }?.suggestions.orEmpty()
    Column(modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mürşid AI · Hac & Umre Danışmanı", color = colors.gold, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onClear) { Text("Sohbeti Temizle", color = colors.textSecondary, fontSize = 12.sp) }
        }
        // weight(1f) gives the list all height left after the header, chips and input row, so
        // those stay fixed while only the messages scroll.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(uiState.aiChatMessages, key = { it.id }) { msg ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
                    Column(
                        modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (msg.isUser) colors.accent.copy(alpha = 0.25f) else colors.card).padding(10.dp)
                    ) {
                        Text(boldMarkup(msg.text), color = colors.textPrimary, fontSize = 13.sp)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (msg.isUser) "Siz · ${msg.timestamp}" else "Mürşid AI · ${msg.timestamp}", color = colors.textSecondary, fontSize = 10.sp)
                            if (!msg.isUser) {
                                IconButton(onClick = { onSpeak(msg.text) }) {
                                    Icon(Icons.Filled.VolumeUp, contentDescription = "Cevabı Oku", tint = colors.accent)
                                }
                            }
                        }
                    }
                }
            }
            // The typing line is appended after the last message while a reply is pending.
            if (uiState.isAiLoading) {
                item { Text("Mürşid AI yazıyor…", color = colors.gold, fontSize = 12.sp) }
            }
        }
        // Chips are placed straight in the Column, one per line. A tap sends that suggestion's
        // text immediately and leaves the prompt draft untouched.
        suggestions.forEach { q ->
            AssistChip(onClick = { onSend(q) }, label = { Text(q, fontSize = 11.sp) })
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
            HacTextField(prompt, { prompt = it }, "Sorunuzu yazın", Modifier.weight(1f))
            // Sending is enabled only for non-blank input; the prompt is cleared right after
            // onSend receives it.
            IconButton(onClick = { onSend(prompt); prompt = "" }, enabled = prompt.isNotBlank()) {
                Icon(Icons.Filled.Send, contentDescription = "Gönder", tint = colors.gold)
            }
        }
    }
}

/** Cevaplardaki **…** işaretlerini yıldızsız kalın yazı olarak gösterir; kapanmayan ** olduğu gibi kalır. */
private fun boldMarkup(text: String): AnnotatedString = buildAnnotatedString {
    // Splitting on "**" puts text outside markers at even indices and text inside at odd ones. For
    // example, "a **b** c" becomes ["a ", "b", " c"], so only "b" is bold. An empty string gives
    // one empty part and appends nothing visible.
    val parts = text.split("**")
    parts.forEachIndexed { i, part ->
        when {
            i % 2 == 0 -> append(part)
            // This case is reached only for an odd, last index, meaning an odd number of markers.
            // For example, "x**y**z**w" becomes ["x","y","z","w"], so "y" is bold and "w" is shown
            // as "**w".
            i == parts.lastIndex -> append("**$part")
            else -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(part) }
        }
    }
}
