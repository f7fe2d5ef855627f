/*
 * Renders the pilgrimage guide as one scrolling list built entirely from uiState: a card for each
 * guide step and, when a step is selected, a detail card after all of them. Tapping a step card
 * passes that step to onSelectStep. The gold highlight and the detail card follow
 * uiState.selectedGuideStep, not the tap itself, so a tap changes nothing on screen until the
 * caller updates that state. The speaker button hands a prepared sentence to onSpeak, and the
 * screen keeps no state of its own.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import com.example.data.models.GuideStep
import com.example.ui.components.HacCard
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Umre rehberi: adımların listesi ve seçili adımın ayrıntısı, duası ve uyarıları. */
@Composable
fun GuideScreen(
    uiState: HacUiState,
    onSelectStep: (GuideStep) -> Unit,
    onSpeak: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each card is keyed by step id, so ids must be unique within guideSteps, because Compose
        // rejects duplicate keys in a lazy list.
        items(uiState.guideSteps, key = { it.id }) { step ->
            val selected = step.id == uiState.selectedGuideStep?.id
            HacCard(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable { onSelectStep(step) },
                borderColor = if (selected) colors.gold else colors.border
            ) {
                // The heading joins number and category, so stepNumber 4 with category "Tavaf"
                // reads "4. Tavaf". It turns gold on the selected card.
                Text("${step.stepNumber}. ${step.category}", color = if (selected) colors.gold else colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(step.subtitle, color = colors.textSecondary, fontSize = 11.sp)
            }
        }
        // The detail card is a single extra item placed after every step card, so it sits at the
        // end of the list rather than under the tapped card. Nothing is added while no step is
        // selected.
        uiState.selectedGuideStep?.let { step ->
            item {
                HacCard(borderColor = colors.accent) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(step.arabicTitle, color = colors.gold, fontSize = 18.sp)
                            Text(step.title, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        }
                        // Speaks the title and description joined as "title. description". The
                        // to-do lines, dua and tips are not read aloud.
                        IconButton(onClick = { onSpeak("${step.title}. ${step.description}") }) {
                            Icon(Icons.Filled.VolumeUp, contentDescription = "Adımı Oku", tint = colors.accent)
                        }
                    }
                    Text(step.description, color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
                    SectionTitle("YAPILACAKLAR", colors.accent)
                    // Numbering starts at 1 from the list index, so three lines read 1., 2. and 3.
                    // An empty stepsList leaves the heading with nothing under it.
                    step.stepsList.forEachIndexed { i, line ->
                        Text("${i + 1}. $line", color = colors.textPrimary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    Text(step.arabicDua, color = colors.gold, fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp))
                    Text(step.turkishTranslit, color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(step.turkishMeaning, color = colors.textSecondary, fontSize = 12.sp)
                    // Shown for every selected step. An empty tips string still leaves the warning
                    // sign on its own.
                    Text("⚠ ${step.tips}", color = colors.panicRed, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                }
            }
        }
    }
}
