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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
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
import com.example.ui.components.SectionTitle
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/** Hacı kimlik kartı; sesli okuma kaybolan bir hacının söylemesi gerekenleri okur. */
@Composable
fun IdCardScreen(uiState: HacUiState, onSpeak: (String) -> Unit) {
    val colors = LocalCustomColors.current
    val p = uiState.profile
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(colors.bg).padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp)
    ) {
        item {
            HacCard(borderColor = colors.gold) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        SectionTitle("HACI KİMLİK KARTI")
                        Text(p.fullName, color = colors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Black)
                        Text(p.hajjiId, color = colors.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    // The spoken message covers only the name, agency, Makkah hotel and room, and
                    // Saudi phone. The Madinah hotel, blood type and emergency phone appear on the
                    // card but are not read.
                    IconButton(onClick = {
                        onSpeak(
                            "Kayboldum. Adım ${p.fullName}. ${p.agencyName} kafilesindenim. " +
                                "Otelim ${p.hotelMakkah}, oda ${p.roomMakkah}. Telefon ${p.saudiPhone}."
                        )
                    }) {
                        Icon(Icons.Filled.VolumeUp, contentDescription = "Kimliği Oku", tint = colors.accent)
                    }
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 10.dp)) {
                    // The hotel rows merge hotel and room, so hotel "X" with room "512" shows "X ·
                    // Oda 512". Blank fields are still listed with an empty value, so all ten rows
                    // always appear.
                    listOf(
                        "Uyruk" to p.nationality, "Pasaport No" to p.passportNo, "Vize No" to p.saudiVisaNo,
                        "Acente" to p.agencyName, "Grup" to p.groupName,
                        "Mekke Oteli" to "${p.hotelMakkah} · Oda ${p.roomMakkah}",
                        "Medine Oteli" to "${p.hotelMadinah} · Oda ${p.roomMadinah}",
                        "Kan Grubu" to p.bloodType, "Acil Telefon" to p.emergencyPhone, "Suudi Telefon" to p.saudiPhone
                    ).forEach { (label, value) ->
                        Row(Modifier.fillMaxWidth()) {
                            Text("$label: ", color = colors.textSecondary, fontSize = 12.sp)
                            Text(value, color = colors.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
