/*
 * Shows the wallet and notebook tab as a single lazy list: a total in SAR with its TL equivalent,
 * the expense rows, an add-expense form, the notes and an add-note form. The lists and the
 * exchange rate come only from HacUiState. The form inputs live in remember state local to this
 * composable, so they survive recomposition but are lost when the screen leaves composition. Both
 * forms pass their values up through callbacks and then clear themselves, leaving it to the caller
 * to put the new item into the next uiState.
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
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
import com.example.ui.components.HacCard
import com.example.ui.components.HacTextField
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * The first entry is the category preselected for a new expense.
 */
private val CATEGORIES = listOf("Yemek", "Ulaşım", "Hediyelik", "Diğer")

/** Cep cüzdanı (SAR ve TL toplamı, harcamalar) ve manevi defter (notlar, dua istekleri). */
@Composable
fun WalletNotesScreen(
    uiState: HacUiState,
    onAddExpense: (String, Double, String) -> Unit,
    onDeleteExpense: (String) -> Unit,
    onAddNote: (String, String, Boolean) -> Unit,
    onDeleteNote: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Kept as a State object rather than a delegated var so the same holder can be handed to
    // SelectCategoryAction for each chip below.
    val selectedCategory = remember { mutableStateOf(CATEGORIES.first()) }
    var noteTitle by remember { mutableStateOf("") }
    var noteContent by remember { mutableStateOf("") }
    var isDua by remember { mutableStateOf(false) }
    // Sums amountSar over all expenses; an empty list gives 0.0 and the card shows 0.00 SAR.
    val totalSar = uiState.expenses.sumOf { it.amountSar }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            HacCard(borderColor = colors.gold) {
                SectionTitle("TOPLAM HARCAMA")
                Text("%.2f SAR".format(totalSar), color = colors.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Black)
                // Converts with the current rate: 150 SAR at a rate of 8.5 shows ≈ 1275.00 TL.
                // String.format uses the default locale, so the decimal separator follows the
                // device language.
                Text("≈ %.2f TL".format(totalSar * uiState.sarToTryRate), color = colors.textSecondary, fontSize = 13.sp)
            }
        }
        items(uiState.expenses, key = { it.id }) { exp ->
            HacCard { ExpenseRowContent(exp, colors, uiState, onDeleteExpense) }
        }
        item {
            HacCard {
                SectionTitle("HARCAMA EKLE", colors.accent)
                HacTextField(title, { title = it }, "Açıklama")
                HacTextField(amount, { amount = it }, "Tutar (SAR)")
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CATEGORIES.forEach { cat ->
                        FilterChip(
                            selected = selectedCategory.value == cat,
                            onClick = remember(cat) { SelectCategoryAction(cat, selectedCategory) },
                            label = { Text(cat, fontSize = 11.sp) }
                        )
                    }
                }
                // Parsed on every recomposition from the trimmed text. "12.5" gives 12.5, while
                // "12,5" or an empty field gives null, which keeps the button disabled.
                val parsed = amount.trim().toDoubleOrNull()
                Button(
                    onClick = {
                        onAddExpense(title, parsed ?: return@Button, selectedCategory.value)
                        title = ""
                        amount = ""
                    },
                    enabled = title.isNotBlank() && parsed != null,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Harcamayı Kaydet") }
            }
        }
        item { SectionTitle("MANEVİ DEFTER") }
        // Notes are keyed by id like the expenses, so each id must be unique in its list.
        items(uiState.notes, key = { it.id }) { note ->
            HacCard(borderColor = if (note.isDuaRequest) colors.gold else colors.border) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text((if (note.isDuaRequest) "🤲 DUA · " else "") + note.title, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(note.content, color = colors.textSecondary, fontSize = 12.sp)
                        Text(note.dateText, color = colors.textMuted, fontSize = 10.sp)
                    }
                    // Keyed on both the callback and the note, so a changed callback or an updated
                    // note yields a fresh action.
                    IconButton(onClick = remember(onDeleteNote, note) { NoteDeleteAction(onDeleteNote, note) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Notu Sil", tint = colors.textMuted)
                    }
                }
            }
        }
        item {
            HacCard {
                SectionTitle("NOT EKLE", colors.accent)
                HacTextField(noteTitle, { noteTitle = it }, "Başlık")
                HacTextField(noteContent, { noteContent = it }, "Not")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Dua isteği", color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Switch(checked = isDua, onCheckedChange = { isDua = it })
                }
                // Only the title is required; an empty body is passed on as it is. After saving,
                // all three inputs, including the dua switch, reset.
                Button(
                    onClick = {
                        onAddNote(noteTitle, noteContent, isDua)
                        noteTitle = ""
                        noteContent = ""
                        isDua = false
                    },
                    enabled = noteTitle.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Notu Kaydet") }
            }
        }
    }
}
