/*
 * Lists holy sites from uiState and lets the user pick one, edit a site's photo and visit
 * schedule, and submit a new site. The detail card follows uiState.selectedHolySite. Three pieces
 * of screen-local state, remembered across recompositions, decide the rest: which site's edit form
 * is open, whether the add form is open, and the eleven draft values of that form. The edit form
 * saves through onUpdateImageAndSchedule and the add form through onAddSite. The cezbe switch and
 * the speaker button forward to their callbacks without changing anything here.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.models.HolySite
import com.example.ui.components.HacCard
import com.example.ui.components.HacTextField
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** No site is being edited while editImageSite holds this one. */
private val NO_SITE = HolySite("", "", "", "", 0.0, 0.0, 0, "", "", "", "", "")

/**
 * Labels in the exact order of onAddSite's eleven parameters. The list's size also sets the number
 * of draft slots, and the add button reads indexes 0 to 10. Removing a label breaks that read, and
 * adding one leaves the extra value unsent.
 */
private val NEW_SITE_LABELS = listOf(
    "Mekan Adı", "Arapça Adı", "Bölge", "Özet", "Manevi Hikaye", "Dua (Arapça)",
    "Dua (Okunuşu)", "Dua (Anlamı)", "Fotoğraf URL", "Ziyaret Tarihi", "Ziyaret Saati"
)

/** Kutsal mekanlar: seçili mekanın ayrıntısı, tüm mekanların kartları, düzenleme ve yeni mekan formu. */
@Composable
fun MapScreen(
    uiState: HacUiState,
    onSelectSite: (HolySite) -> Unit,
    onToggleCezbe: () -> Unit,
    onSpeak: (String) -> Unit,
    onAddSite: (String, String, String, String, String, String, String, String, String, String, String) -> Unit,
    onUpdateImageAndSchedule: (String, String, String, String) -> Unit
) {
    val colors = LocalCustomColors.current
    // Kept as a MutableState object rather than a delegated var so the holder itself can be handed
    // to the helpers below. Setting it back to NO_SITE closes the edit form.
    val editImageSite = remember { mutableStateOf(NO_SITE) }
    var addFormOpen by remember { mutableStateOf(false) }
    // One draft string per label, all starting empty. Drafts survive closing the form with the
    // toggle; only a submitted add clears them.
    val newSite = remember { mutableStateListOf(*Array(NEW_SITE_LABELS.size) { "" }) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            HacCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SectionTitle("CEZBE MODU")
                        Text("Mekana yaklaşınca dua ve hikayesi hatırlatılır", color = colors.textSecondary, fontSize = 11.sp)
                    }
                    // The new value is ignored. The switch reflects isCezbeModeEnabled, so it
                    // flips only after onToggleCezbe updates that flag, which the settings screen
                    // also toggles.
                    Switch(checked = uiState.isCezbeModeEnabled, onCheckedChange = { onToggleCezbe() })
                }
            }
        }
        uiState.selectedHolySite?.let { site ->
            item {
                HacCard(borderColor = colors.gold) {
                    // The photo is drawn only for a non-blank URL, cropped to a 150 dp band.
                    if (site.imageUrl.isNotBlank()) {
                        AsyncImage(
                            model = site.imageUrl, contentDescription = site.name, contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(12.dp))
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(site.name, color = colors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Black)
                            Text(site.arabicName, color = colors.gold, fontSize = 16.sp)
                        }
                        // The click action and the icon content are built once per site and per
                        // colour set and reused across recompositions. The action is given the
                        // editImageSite holder along with the site.
                        IconButton(onClick = remember(site) { EditImageAction(site, editImageSite) }) { remember(colors) { EditIconContent(colors) }() }
                        IconButton(onClick = { onSpeak("${site.name}. ${site.summary} ${site.spiritualStory}") }) {
                            Icon(Icons.Filled.VolumeUp, contentDescription = "Mekanı Oku", tint = colors.accent)
                        }
                    }
                    // Coordinates and distance use Kotlin's default number formatting, with an "m"
                    // suffix on the distance.
                    Text("${site.category} · ${site.lat}, ${site.lng} · ${site.distanceMeters} m", color = colors.accent, fontSize = 11.sp)
                    Text("Ziyaret: ${site.visitDate} ${site.visitTime}", color = colors.gold, fontSize = 11.sp)
                    Text(site.summary, color = colors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                    Text(site.spiritualStory, color = colors.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    Text(site.duaTextArabic, color = colors.gold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp))
                    Text(site.duaTurkishTranslit, color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text(site.duaMeaning, color = colors.textSecondary, fontSize = 12.sp)
                }
            }
        }
        // The edit form is added only while the held site's id is non-empty, and it sits between
        // the detail card and the site list. Its close callback puts NO_SITE back.
        if (editImageSite.value.id.isNotEmpty()) {
            item { EditSiteForm(editImageSite.value, onUpdateImageAndSchedule) { editImageSite.value = NO_SITE } }
        }
        item { SectionTitle("ZİYARET NOKTALARI (${uiState.holySites.size})") }
        // Keyed by site id, so ids must be unique in holySites. The border turns gold for the site
        // whose id matches the selection.
        items(uiState.holySites, key = { it.id }) { site ->
            HacCard(
                modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable(onClick = remember(site) { SelectSiteAction(onSelectSite, site) }),
                borderColor = if (site.id == uiState.selectedHolySite?.id) colors.gold else colors.border
            ) {
                // Card content is built once per site and colour set and then run here through
                // invoke(). It also receives the editImageSite holder.
                with(remember(site, colors) { SiteCardContent(site, colors, editImageSite) }) { invoke() }
            }
        }
        item {
            HacCard {
                // Only flips visibility; typed values stay in newSite.
                TextButton(onClick = { addFormOpen = !addFormOpen }) {
                    Text(if (addFormOpen) "Formu Kapat" else "+ Yeni Ziyaret Yeri Ekle", color = colors.accent, fontWeight = FontWeight.Bold)
                }
                if (addFormOpen) {
                    // Field i edits slot i, which ties each label to the onAddSite argument at the
                    // same position.
                    NEW_SITE_LABELS.forEachIndexed { i, label -> HacTextField(newSite[i], { newSite[i] = it }, label) }
                    // The drafts are copied to a plain list before the call and passed in label
                    // order; then every slot is cleared and the form is closed. The button is
                    // enabled only while the first field, the site name, has non-whitespace text,
                    // so "  " keeps it disabled.
                    Button(
                        onClick = {
                            val v = newSite.toList()
                            onAddSite(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10])
                            newSite.indices.forEach { newSite[it] = "" }
                            addFormOpen = false
                        },
                        enabled = newSite[0].isNotBlank(),
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = colors.gold, contentColor = colors.bg)
                    ) { Text("Mekanı Ekle", fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}

/**
 * Edits the photo URL, visit date and visit time of one site in local state and hands them back
 * only on save. The copies are remembered by site id, so opening another site reloads its values.
 * Changes to the same site's fields from outside do not replace text already being edited.
 */
@Composable
private fun EditSiteForm(site: HolySite, onSave: (String, String, String, String) -> Unit, onClose: () -> Unit) {
    val colors = LocalCustomColors.current
    var imageUrl by remember(site.id) { mutableStateOf(site.imageUrl) }
    var visitDate by remember(site.id) { mutableStateOf(site.visitDate) }
    var visitTime by remember(site.id) { mutableStateOf(site.visitTime) }
    HacCard(borderColor = colors.accent) {
        SectionTitle("DÜZENLE: ${site.name}", colors.accent)
        HacTextField(imageUrl, { imageUrl = it }, "Fotoğraf URL")
        HacTextField(visitDate, { visitDate = it }, "Ziyaret Tarihi")
        HacTextField(visitTime, { visitTime = it }, "Ziyaret Saati")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 8.dp)) {
            // Saves with the site id and the three edited values, then closes. In MapScreen,
            // closing resets the edit holder, which removes this form.
            Button(onClick = { onSave(site.id, imageUrl, visitDate, visitTime); onClose() }) { Text("Kaydet") }
            // Cancel closes without saving, so the local edits are dropped.
            TextButton(onClick = onClose) { Text("Vazgeç", color = colors.textSecondary) }
        }
    }
}
