/*
 * Shows every AppNavTab as a tappable tile in a modal dialog. The caller owns the open flag: the
 * dialog is composed only while isOpen is true, and both the outside-tap dismiss and the Kapat
 * text call onDismiss. Picking a tile reports the tab through onSelectTab and does not call
 * onDismiss itself.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.AppNavTab

/** Every section as a tile, three to a row; the active one is edged in gold. */
@Composable
fun JigsawHubDialog(
    isOpen: Boolean,
    activeTab: AppNavTab,
    onDismiss: () -> Unit,
    onSelectTab: (AppNavTab) -> Unit
) {
    // Returning early takes the Dialog out of composition, which is what hides it.
    if (!isOpen) return
    val colors = LocalCustomColors.current
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.clip(RoundedCornerShape(22.dp)).background(colors.bg).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SectionTitle("TÜM BÖLÜMLER")
            // AppNavTab has 13 entries, so chunked(3) gives four full rows and a last row of one.
            AppNavTab.entries.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { tab ->
                        val active = tab == activeTab
                        // weight(1f) shares the row width equally among the tiles.
                        Column(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                .background(if (active) colors.gold.copy(alpha = 0.2f) else colors.card)
                                .border(1.5.dp, if (active) colors.gold else colors.border, RoundedCornerShape(14.dp))
                                .clickable { onSelectTab(tab) }
                                .padding(vertical = 10.dp, horizontal = 4.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(tab.icon, contentDescription = null, tint = if (active) colors.gold else colors.accent, modifier = Modifier.size(24.dp))
                            Spacer(Modifier.height(4.dp))
                            Text(tab.title, color = colors.textPrimary, fontSize = 10.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                    // Short rows are padded with weighted spacers so each tile keeps a third of
                    // the width. The last row's single tile gets two spacers instead of stretching
                    // across the dialog.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // This text is clickable across the full width and serves as the close button.
            Text(
                "Kapat", color = colors.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onDismiss).padding(8.dp), textAlign = TextAlign.Center
            )
        }
    }
}
