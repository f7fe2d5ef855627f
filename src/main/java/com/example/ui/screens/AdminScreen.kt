/*
 * Builds the administration screen as one LazyColumn. AdminScreen first checks the user's role,
 * then shows a chip row for the four panels and an optional feedback line, and then lets the
 * selected panel add its items to the same list. Every change goes out through the callbacks, and
 * the updated lists come back in uiState. The only local state is the selected panel and the text
 * typed into each form. The forms read values by position, so each field-label list must stay in
 * step with the argument order of its callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.HacCard
import com.example.ui.components.HacTextField
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * The when has no else branch, so it names every AdminTab; a new panel needs a label here and a
 * branch in AdminScreen's own when.
 */
private val AdminTab.title: String
    get() = when (this) {
        AdminTab.OVERVIEW_AGENCIES -> "Acenteler"
        AdminTab.LIVE_MAP_RADAR -> "Canlı Radar"
        AdminTab.BULK_MESSAGING -> "Duyurular"
        AdminTab.PILGRIMS_EXCEL -> "Hacılar & Excel"
    }

/**
 * Each pair holds a role key, which is compared with uiState.userRole, and its chip label. Only
 * the first two keys open this screen.
 */
private val ROLES = listOf("super_admin" to "Süper Admin", "agency_admin" to "Acente Yöneticisi", "pilgrim" to "Hacı")
/**
 * Position matters: index i of a form's values goes to the i-th argument of its callback. For
 * agencies, index 7 (Kontenjan) is parsed as the quota.
 */
private val AGENCY_FIELDS = listOf("Acente Adı", "Lisans No", "Yetkili", "Telefon", "Suudi Telefon", "Mekke Oteli", "Medine Oteli", "Kontenjan")
private val CODE_FIELDS = listOf("Özel Kod", "Grup Adı", "Mekke Oteli", "Medine Oteli", "Azami Kullanım", "Not")
/**
 * These eight labels match the eight String parameters of onRedeemInvitationCode, in the same
 * order.
 */
private val REDEEM_FIELDS = listOf("Davet Kodu", "Ad Soyad", "Pasaport No", "Vize No", "Telefon", "Kan Grubu", "Mekke Oda", "Medine Oda")
/**
 * These are five labels; onAddPilgrimDirect receives the selected agency id first and then these
 * five values.
 */
private val PILGRIM_FIELDS = listOf("Hacı Ad Soyad", "Pasaport", "Hacı Telefonu", "Oda No", "Kan Grubu")

/** Yönetim paneli: acenteler, SOS radarı, toplu duyuru ve hacı/davet kodu işlemleri; yalnızca yöneticilere. */
@Composable
fun AdminScreen(
    uiState: HacUiState,
    onAddAnnouncement: (String, String, String) -> Unit,
    onSetUserRole: (String) -> Unit,
    onResolvePanic: () -> Unit,
    onResolveSpecificPanic: (String) -> Unit,
    onCreateAgency: (String, String, String, String, String, String, String, Int) -> Unit,
    onToggleAgencyStatus: (String) -> Unit,
    onToggleAgencyAi: (String) -> Unit,
    onToggleAgencyWalkie: (String) -> Unit,
    onSelectAgency: (String) -> Unit,
    onGenerateInvitationCode: (String, String, String, String, String, Int, String) -> Unit,
    onToggleInvitationCode: (String) -> Unit,
    onDeleteInvitationCode: (String) -> Unit,
    onRedeemInvitationCode: (String, String, String, String, String, String, String, String) -> Boolean,
    onAddPilgrimDirect: (String, String, String, String, String, String) -> Unit,
    onBulkImport: (String, String) -> Int,
    onExportCsv: (String?) -> String,
    onRemovePilgrim: (String) -> Unit,
    onClearFeedback: () -> Unit,
    onSpeak: (String) -> Unit
) {
    val colors = LocalCustomColors.current
    // The selected panel is kept with remember, so it goes back to Acenteler when the screen
    // leaves composition.
    var tab by remember { mutableStateOf(AdminTab.OVERVIEW_AGENCIES) }
    // Any other role value sees only the notice. Picking the Hacı chip in the role card makes this
    // false on the next state, and from then on the screen shows only the notice.
    val isAdmin = uiState.userRole == "super_admin" || uiState.userRole == "agency_admin"
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (!isAdmin) {
            item { Text("Bu panel yalnızca acente ve süper admin yöneticilerine açıktır.", color = colors.textSecondary, fontSize = 13.sp) }
            // Leaving the builder here adds no further items, so none of the panels are built for
            // a non-admin.
            return@LazyColumn
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(AdminTab.entries) { t -> FilterChip(selected = t == tab, onClick = { tab = t }, label = { Text(t.title, fontSize = 11.sp) }) }
            }
        }
        // The feedback line appears only while feedbackMessage is non-null. Closing it calls
        // onClearFeedback, and the line disappears once uiState comes back without a message.
        uiState.feedbackMessage?.let { message ->
            item {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(colors.card).padding(start = 10.dp)
                ) {
                    Text(message, color = colors.gold, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    IconButton(onClick = onClearFeedback) { Icon(Icons.Filled.Close, contentDescription = "Mesajı Kapat", tint = colors.textSecondary) }
                }
            }
        }
        // Each panel is an extension on LazyListScope, so its items join this list directly
        // instead of nesting a second scrolling list.
        when (tab) {
            AdminTab.OVERVIEW_AGENCIES -> agenciesPanel(uiState, onSetUserRole, onCreateAgency, onToggleAgencyStatus, onToggleAgencyAi, onToggleAgencyWalkie, onSelectAgency)
            AdminTab.LIVE_MAP_RADAR -> radarPanel(uiState, onResolvePanic, onResolveSpecificPanic, onSpeak)
            AdminTab.BULK_MESSAGING -> messagingPanel(uiState, onAddAnnouncement)
            AdminTab.PILGRIMS_EXCEL -> pilgrimsPanel(
                uiState, onGenerateInvitationCode, onToggleInvitationCode, onDeleteInvitationCode, onRedeemInvitationCode,
                onAddPilgrimDirect, onBulkImport, onExportCsv, onRemovePilgrim
            )
        }
    }
}

/**
 * Adds a role picker, then one card per agency, then the form for a new agency.
 */
private fun LazyListScope.agenciesPanel(
    uiState: HacUiState,
    onSetUserRole: (String) -> Unit,
    onCreateAgency: (String, String, String, String, String, String, String, Int) -> Unit,
    onToggleAgencyStatus: (String) -> Unit,
    onToggleAgencyAi: (String) -> Unit,
    onToggleAgencyWalkie: (String) -> Unit,
    onSelectAgency: (String) -> Unit
) {
    item {
        HacCard {
            SectionTitle("ROL")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ROLES.forEach { (role, label) ->
                    FilterChip(selected = uiState.userRole == role, onClick = { onSetUserRole(role) }, label = { Text(label, fontSize = 11.sp) })
                }
            }
        }
    }
    // Agency ids serve as item keys, so they have to be unique: LazyColumn rejects duplicate keys.
    items(uiState.agencies, key = { it.id }) { agency ->
        val colors = LocalCustomColors.current
        // Tapping a card selects that agency and edges its card in gold. The selected id is also
        // the agency the Hacılar & Excel panel works on.
        HacCard(
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).clickable { onSelectAgency(agency.id) },
            borderColor = if (agency.id == uiState.selectedAgencyId) colors.gold else colors.border
        ) {
            Text(agency.name, color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black)
            Text("${agency.licenseNo} · ${agency.managerName} · ${agency.subscriptionPlan}", color = colors.textSecondary, fontSize = 11.sp)
            Text("${agency.contactPhone} · ${agency.saudiPhone}", color = colors.textSecondary, fontSize = 11.sp)
            Text("${agency.makkahHotel} / ${agency.madinahHotel}", color = colors.accent, fontSize = 11.sp)
            Text("Kayıtlı: ${agency.registeredPilgrimsCount} / ${agency.quota}", color = colors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Each switch reports only the agency id; the new value comes back through uiState.
            SettingSwitch("Aktif", agency.isActive) { onToggleAgencyStatus(agency.id) }
            SettingSwitch("Yapay Zeka Danışman", agency.isAiAssistantEnabled) { onToggleAgencyAi(agency.id) }
            SettingSwitch("Telsiz", agency.isWalkieEnabled) { onToggleAgencyWalkie(agency.id) }
        }
    }
    item {
        // The typed values live in this item's remember, so they last while the item is composed
        // and are lost once it scrolls out of the list.
        val values = remember { mutableStateListOf(*Array(AGENCY_FIELDS.size) { "" }) }
        HacCard {
            SectionTitle("YENİ ACENTE", LocalCustomColors.current.accent)
            FormFields(AGENCY_FIELDS, values)
            // The quota is trimmed and parsed, so " 45 " gives 45, while "kırk" or an empty field
            // gives 0. The values are copied before the fields are cleared, and the button is
            // enabled only when the name is non-blank.
            Button(
                onClick = {
                    val v = values.toList()
                    onCreateAgency(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7].trim().toIntOrNull() ?: 0)
                    values.indices.forEach { values[it] = "" }
                },
                enabled = values[0].isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Acenteyi Oluştur") }
        }
    }
}

/**
 * Lists every SOS alert, open or resolved, and then each pilgrim's last position and battery
 * level.
 */
private fun LazyListScope.radarPanel(
    uiState: HacUiState,
    onResolvePanic: () -> Unit,
    onResolveSpecificPanic: (String) -> Unit,
    onSpeak: (String) -> Unit
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The heading counts only unresolved alerts: three alerts with one resolved read "(2
            // açık)".
            SectionTitle("SOS ÇAĞRILARI (${uiState.panicAlerts.count { !it.isResolved }} açık)", LocalCustomColors.current.panicRed)
            Spacer(Modifier.weight(1f))
            // A single callback resolves all alerts; this panel does not loop over them itself.
            OutlinedButton(onClick = onResolvePanic) { Text("Tümünü Çöz", fontSize = 11.sp) }
        }
    }
    items(uiState.panicAlerts, key = { it.id }) { alert ->
        val colors = LocalCustomColors.current
        HacCard(borderColor = if (alert.isResolved) colors.border else colors.panicRed) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(alert.pilgrimName, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                Text(if (alert.isResolved) "ÇÖZÜLDÜ" else "AÇIK", color = if (alert.isResolved) colors.successGreen else colors.panicRed, fontSize = 11.sp, fontWeight = FontWeight.Black)
                // Builds one sentence from the name, location, room and blood type and hands it to
                // onSpeak.
                IconButton(onClick = { onSpeak("Acil durum: ${alert.pilgrimName}, ${alert.locationName}, ${alert.roomInfo}, kan grubu ${alert.bloodType}") }) {
                    Icon(Icons.Filled.VolumeUp, contentDescription = "Alarmı Oku", tint = colors.accent)
                }
            }
            Text("${alert.pilgrimPhone} · ${alert.saudiPhone} · ${alert.passportNo}", color = colors.textSecondary, fontSize = 11.sp)
            Text("${alert.roomInfo} · Kan: ${alert.bloodType}", color = colors.textSecondary, fontSize = 11.sp)
            Text("${alert.locationName} (${alert.lat}, ${alert.lng})", color = colors.accent, fontSize = 11.sp)
            Text("Pil %${alert.batteryPercent} · ${alert.timestampText}", color = colors.gold, fontSize = 11.sp)
            // A resolved alert keeps its card but loses this button and gets the plain border.
            if (!alert.isResolved) {
                Button(onClick = { onResolveSpecificPanic(alert.id) }, modifier = Modifier.fillMaxWidth()) { Text("Çözüldü Olarak İşaretle") }
            }
        }
    }
    item { SectionTitle("HACILAR (${uiState.pilgrimsList.size})") }
    // The "radar_" prefix keeps pilgrim keys from clashing with alert ids, since every key in one
    // LazyColumn must be distinct.
    items(uiState.pilgrimsList, key = { "radar_" + it.uid }) { p ->
        val colors = LocalCustomColors.current
        HacCard {
            Text((if (p.isOnline) "● " else "○ ") + p.fullName, color = if (p.isOnline) colors.successGreen else colors.textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${p.currentStatus} · (${p.currentLat}, ${p.currentLng}) · Pil %${p.batteryPercent}", color = colors.textSecondary, fontSize = 11.sp)
        }
    }
}

/**
 * The form's state lives in this item. Publishing clears the title and text but keeps the chosen
 * type, so the next announcement starts as the same kind.
 */
private fun LazyListScope.messagingPanel(uiState: HacUiState, onAddAnnouncement: (String, String, String) -> Unit) {
    item {
        var title by remember { mutableStateOf("") }
        var content by remember { mutableStateOf("") }
        var type by remember { mutableStateOf("info") }
        HacCard {
            SectionTitle("TOPLU DUYURU", LocalCustomColors.current.accent)
            HacTextField(title, { title = it }, "Duyuru Başlığı")
            HacTextField(content, { content = it }, "Duyuru Metni")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(selected = type == "urgent", onClick = { type = "urgent" }, label = { Text("Acil") })
                FilterChip(selected = type == "info", onClick = { type = "info" }, label = { Text("Bilgi") })
            }
            // Publishing needs both title and text to be non-blank; the type is always either the
            // string "urgent" or "info".
            Button(
                onClick = { onAddAnnouncement(title, content, type); title = ""; content = "" },
                enabled = title.isNotBlank() && content.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) { Text("Duyuruyu Yayınla") }
        }
    }
    items(uiState.announcements, key = { it.id }) { ann ->
        val colors = LocalCustomColors.current
        // Only "urgent" gets the red border; any other type string is drawn as information.
        HacCard(borderColor = if (ann.type == "urgent") colors.panicRed else colors.border) {
            Text(ann.title, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(ann.content, color = colors.textSecondary, fontSize = 12.sp)
            Text("${ann.authorName} · ${ann.timeAgo}", color = colors.textMuted, fontSize = 10.sp)
        }
    }
}

/**
 * Works on the agency selected in the Acenteler panel. It lists that agency's invitation codes,
 * then shows forms to create a code, redeem one, add a pilgrim and import or export rows, and ends
 * with the pilgrim list.
 */
private fun LazyListScope.pilgrimsPanel(
    uiState: HacUiState,
    onGenerateInvitationCode: (String, String, String, String, String, Int, String) -> Unit,
    onToggleInvitationCode: (String) -> Unit,
    onDeleteInvitationCode: (String) -> Unit,
    onRedeemInvitationCode: (String, String, String, String, String, String, String, String) -> Boolean,
    onAddPilgrimDirect: (String, String, String, String, String, String) -> Unit,
    onBulkImport: (String, String) -> Int,
    onExportCsv: (String?) -> String,
    onRemovePilgrim: (String) -> Unit
) {
    val agencyId = uiState.selectedAgencyId
    // If no agency in the list has the selected id, the heading shows the raw id instead of a
    // name.
    item { SectionTitle("DAVET KODLARI · ${uiState.agencies.find { it.id == agencyId }?.name ?: agencyId}") }
    // Only this agency's codes are listed. They are keyed by the code string, so codes must be
    // unique.
    items(uiState.invitationCodes.filter { it.agencyId == agencyId }, key = { it.code }) { code ->
        val colors = LocalCustomColors.current
        HacCard(borderColor = if (code.isActive) colors.successGreen else colors.border) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(code.code, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Black)
                    Text("${code.groupName} · ${code.usedCount}/${code.maxUses} · ${code.validUntil}", color = colors.textSecondary, fontSize = 11.sp)
                }
                // The switch and the delete button both report the code string, and the list
                // updates from uiState.
                Switch(checked = code.isActive, onCheckedChange = { onToggleInvitationCode(code.code) })
                IconButton(onClick = { onDeleteInvitationCode(code.code) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Kodu Sil", tint = colors.textMuted)
                }
            }
        }
    }
    item {
        val values = remember { mutableStateListOf(*Array(CODE_FIELDS.size) { "" }) }
        HacCard {
            SectionTitle("KOD ÜRET", LocalCustomColors.current.accent)
            FormFields(CODE_FIELDS, values)
            // No field is required here. A non-numeric Azami Kullanım becomes 0, and the fields
            // are cleared after the call.
            Button(onClick = {
                val v = values.toList()
                onGenerateInvitationCode(agencyId, v[0], v[1], v[2], v[3], v[4].trim().toIntOrNull() ?: 0, v[5])
                values.indices.forEach { values[it] = "" }
            }, modifier = Modifier.fillMaxWidth()) { Text("Davet Kodu Üret") }
        }
    }
    item {
        val values = remember { mutableStateListOf(*Array(REDEEM_FIELDS.size) { "" }) }
        // This stays null until the first attempt, so no result line shows before the button is
        // pressed; after that it holds the Boolean the callback returned.
        var redeemed by remember { mutableStateOf<Boolean?>(null) }
        HacCard {
            SectionTitle("KODLA KAYIT", LocalCustomColors.current.accent)
            FormFields(REDEEM_FIELDS, values)
            // Unlike the other forms, this one keeps its fields after redeeming, so a failed
            // attempt can be edited and retried.
            Button(onClick = {
                val v = values.toList()
                redeemed = onRedeemInvitationCode(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7])
            }, enabled = values[0].isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Kodu Kullan") }
            redeemed?.let {
                Text(if (it) "Kayıt tamamlandı." else "Kayıt yapılamadı.", color = if (it) LocalCustomColors.current.successGreen else LocalCustomColors.current.panicRed, fontSize = 12.sp)
            }
        }
    }
    item {
        val values = remember { mutableStateListOf(*Array(PILGRIM_FIELDS.size) { "" }) }
        HacCard {
            SectionTitle("HACI EKLE", LocalCustomColors.current.accent)
            FormFields(PILGRIM_FIELDS, values)
            // The button is enabled only when a name is entered, and the fields are cleared after
            // the call.
            Button(onClick = {
                val v = values.toList()
                onAddPilgrimDirect(agencyId, v[0], v[1], v[2], v[3], v[4])
                values.indices.forEach { values[it] = "" }
            }, enabled = values[0].isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("Hacıyı Ekle") }
        }
    }
    item {
        var rows by remember { mutableStateOf("") }
        var imported by remember { mutableStateOf<Int?>(null) }
        var csv by remember { mutableStateOf("") }
        HacCard {
            SectionTitle("EXCEL / CSV", LocalCustomColors.current.accent)
            Text("Her satır: Ad Soyad; Pasaport; Telefon; Oda; Kan Grubu (sekme, ; | veya , ile)", color = LocalCustomColors.current.textSecondary, fontSize = 11.sp)
            HacTextField(rows, { rows = it }, "Satırları yapıştırın")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pasted text goes out whole together with the agency id. The returned count
                // is shown below, for example "12 hacı aktarıldı.", and the text box is emptied.
                Button(onClick = { imported = onBulkImport(agencyId, rows); rows = "" }) { Text("İçe Aktar") }
                // The exported string is shown as plain text under the buttons and replaces any
                // earlier export.
                OutlinedButton(onClick = { csv = onExportCsv(agencyId) }) { Text("CSV Dışa Aktar") }
            }
            imported?.let { Text("$it hacı aktarıldı.", color = LocalCustomColors.current.successGreen, fontSize = 12.sp) }
            if (csv.isNotEmpty()) Text(csv, color = LocalCustomColors.current.textPrimary, fontSize = 10.sp)
        }
    }
    // This list shows all of uiState.pilgrimsList, not only the selected agency's pilgrims, and
    // each row shows its own agency name.
    items(uiState.pilgrimsList, key = { it.uid }) { p ->
        val colors = LocalCustomColors.current
        HacCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(p.fullName, color = colors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("${p.passportNo} · ${p.agencyName} · Oda ${p.roomMakkah}", color = colors.textSecondary, fontSize = 11.sp)
                }
                // Removal reports only the uid.
                IconButton(onClick = { onRemovePilgrim(p.uid) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Hacıyı Sil", tint = colors.textMuted)
                }
            }
        }
    }
}

/**
 * labels and values must be the same length, since field i reads and writes values[i]; every form
 * here builds its values list from its label list's size, which keeps that true.
 */
@Composable
private fun FormFields(labels: List<String>, values: SnapshotStateList<String>) {
    labels.forEachIndexed { i, label -> HacTextField(values[i], { values[i] = it }, label) }
}
