/*
 * Drives a prayer-bead counter from uiState. A horizontal row holds the dhikr chips, and the
 * active dhikr gets its Arabic name, meaning, a large round tap target showing current count,
 * target and completed loops, and a reset button. The screen does no counting itself: taps go to
 * onIncrement, onReset and onSelectItem(index). The displayed numbers change only when uiState
 * does.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Dijital tesbih: zikir seçimi, büyük sayma düğmesi, tur sayısı ve sıfırlama. */
@Composable
fun TasbihScreen(
    uiState: HacUiState,
    onIncrement: () -> Unit,
    onReset: () -> Unit,
    onSelectItem: (Int) -> Unit
) {
    val colors = LocalCustomColors.current
    // getOrNull turns an out-of-range index into null, such as index 3 with three items, or -1. In
    // that case only the chip row is drawn.
    val active = uiState.tasbihItems.getOrNull(uiState.activeTasbihIndex)
    Column(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Chips carry no key, so they are identified by position. The index passed to
            // onSelectItem is that position in tasbihItems.
            itemsIndexed(uiState.tasbihItems) { index, item ->
                val selected = index == uiState.activeTasbihIndex
                // The selected chip inverts to a gold fill with background-coloured text.
                Text(
                    item.name, color = if (selected) colors.bg else colors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (selected) colors.gold else colors.card)
                        .border(1.5.dp, if (selected) colors.gold else colors.border, RoundedCornerShape(10.dp))
                        .clickable { onSelectItem(index) }.padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
        if (active != null) {
            Text(active.arabicName, color = colors.gold, fontSize = 26.sp, textAlign = TextAlign.Center)
            Text(active.meaning, color = colors.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
            // Clip comes before background, border and clickable so the fill, the ring and the tap
            // ripple are drawn inside the circle. A tap anywhere on it calls onIncrement.
            Column(
                modifier = Modifier.size(220.dp).clip(CircleShape).background(colors.card)
                    .border(4.dp, colors.accent, CircleShape).clickable(onClick = onIncrement),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Shown as current over target, for example "12 / 33". Whether the count wraps
                // into a new loop is decided by the caller.
                Text("${active.currentCount} / ${active.targetCount}", color = colors.textPrimary, fontSize = 40.sp, fontWeight = FontWeight.Black)
                Text("Tur: ${active.totalLoops}", color = colors.gold, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Dokun ve say", color = colors.textSecondary, fontSize = 11.sp)
            }
            // onReset takes no index, so which counts it clears is up to the caller.
            OutlinedButton(onClick = onReset) { Text("Sıfırla", color = colors.panicRed, fontWeight = FontWeight.Bold) }
        }
    }
}
