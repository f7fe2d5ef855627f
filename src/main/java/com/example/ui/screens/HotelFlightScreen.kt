/*
 * Renders a tabbed screen of a pilgrim's travel logistics. A row of four chips selects whether
 * hotel, flight, transfer or visa cards appear below it in one scrolling column. HotelFlightScreen
 * keeps only the selected tab as its own remembered state. It reads every displayed value from the
 * HacUiState passed in, so fresh data arrives only through a new uiState and a recomposition. Each
 * card lists its fields through the private DetailRow helper, which lays out an icon, a label and
 * a value on one line.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AltRoute
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.FlightLand
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Luggage
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.ui.theme.CustomAppColors
import com.example.ui.theme.LocalCustomColors
import com.example.ui.viewmodels.HacUiState

/**
 * Stateless except for the tab choice. The caller owns all travel data and must supply a new
 * HacUiState to change what the cards show.
 */
@Composable
fun HotelFlightScreen(
    uiState: HacUiState,
    onSpeak: (String) -> Unit
) {
    // All colours come from this composition local, so every chip, card and row follows whatever
    // CustomAppColors the surrounding theme provides.
    val colors = LocalCustomColors.current
    // Starts on the hotels tab. remember keeps the choice across recompositions, but not across a
    // configuration change that recreates the composition. The stored string must match a when
    // branch below character for character, Turkish letters included, or only the chip row is
    // shown.
    var selectedSection by remember { mutableStateOf("Oteller") }
    // List order sets chip order left to right. Every entry needs a matching branch in the when
    // below.
    val sections = listOf("Oteller", "Uçuşlar", "Transfer", "Vize")

    // Reading the fields into locals once per recomposition keeps each card body short. These are
    // plain reads, so they reflect whatever uiState held when this call ran.
    val hotelInfo = uiState.hotelInfo
    val flightInfo = uiState.flightInfo
    val transferInfo = uiState.transferInfo
    val visaInfo = uiState.visaInfo
    val profile = uiState.profile

    // The 120dp bottom content padding leaves empty space after the last card, so it can scroll up
    // past the bottom edge. The 14dp spacing separates the chip row and the cards.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The chip row is an ordinary first item rather than a pinned header, so it scrolls off
        // with the content.
        item {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Clicking a chip writes selectedSection, which triggers recomposition. The when
                // below then emits a different set of items. For example, tapping "Vize" replaces
                // the two hotel cards with the single visa card.
                items(sections) { option ->
                    val isSelected = selectedSection == option
                    // Modifier order matters here. clip comes before background so the fill gets
                    // rounded corners. The border repeats the same 10dp shape so its outline lines
                    // up with the fill. clickable comes before padding, so the padded area also
                    // reacts to taps.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) colors.gold else colors.card)
                            .border(
                                width = 1.5.dp,
                                color = if (isSelected) colors.gold else colors.border,
                                shape = RoundedCornerShape(10.dp)
                            )
                            .clickable { selectedSection = option }
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        // A selected chip gets the page background colour as its text colour, for
                        // contrast against the gold fill.
                        Text(
                            text = option,
                            color = if (isSelected) colors.bg else colors.textPrimary,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.8.sp
                        )
                    }
                }
            }
        }

        // The when has no else branch, so a selectedSection value not listed here renders nothing
        // below the chips. Each branch contributes its own items to the LazyColumn, and switching
        // tabs swaps them out entirely.
        when (selectedSection) {
            "Oteller" -> {
                // Makkah Hotel Card
                item {
                    // The Makkah card uses a gold border and gold badge with an accent room
                    // number. The Madinah card below reverses those two colours, which makes the
                    // cards visually distinct.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.card),
                        border = BorderStroke(1.5.dp, colors.gold)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // SpaceBetween pushes the city badge to the left edge and the room
                            // number to the right, with centred vertical alignment.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(colors.gold.copy(alpha = 0.2f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp)
                                ) {
                                    Text("MEKKE-İ MÜKERREME", color = colors.gold, fontSize = 9.sp, fontWeight = FontWeight.Black)
                                }
                                // The room number is interpolated as is. An empty value shows just
                                // "Oda: ".
                                Text("Oda: ${hotelInfo.makkahRoomNo}", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(text = hotelInfo.makkahHotelName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.height(6.dp))
                            // Makkah gets three detail rows, including the shuttle line. The
                            // Madinah card below has no shuttle row.
                            DetailRow(Icons.Filled.LocationOn, "Mesafe", hotelInfo.makkahDistance)
                            DetailRow(Icons.Filled.DirectionsBus, "Ulaşım / Servis", hotelInfo.makkahShuttleInfo)
                            DetailRow(Icons.Filled.PinDrop, "Adres", hotelInfo.makkahAddress)
                        }
                    }
                }

                // Madinah Hotel Card
                item {
                    // Same layout as the Makkah card, minus the transport row. Any field added to
                    // one card has to be added to the other by hand.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.card),
                        border = BorderStroke(1.5.dp, colors.accent)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(colors.accent.copy(alpha = 0.2f))
                                        .padding(horizontal = 8.dp, vertical = 3.dp)
                                ) {
                                    Text("MEDİNE-İ MÜNEVVERE", color = colors.accent, fontSize = 9.sp, fontWeight = FontWeight.Black)
                                }
                                Text("Oda: ${hotelInfo.madinahRoomNo}", color = colors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(text = hotelInfo.madinahHotelName, color = colors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Black)
                            Spacer(Modifier.height(6.dp))
                            DetailRow(Icons.Filled.LocationOn, "Mesafe", hotelInfo.madinahDistance)
                            DetailRow(Icons.Filled.PinDrop, "Adres", hotelInfo.madinahAddress)
                        }
                    }
                }
            }

            "Uçuşlar" -> {
                item {
                    // One card holds both the outbound and the return leg, separated by a divider.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.card),
                        border = BorderStroke(1.5.dp, colors.gold)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            // Top alignment keeps the PNR pinned to the top line if the airline
                            // name wraps onto more lines.
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text(text = flightInfo.airline, color = colors.gold, fontSize = 14.sp, fontWeight = FontWeight.Black)
                                Text("PNR: ${flightInfo.pnr}", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(10.dp))
                            // The outbound flight number is shown inside a fixed heading string,
                            // with the route underneath in the secondary colour.
                            Text("GİDİŞ UÇUŞU: ${flightInfo.flightNumber}", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black)
                            Text(text = flightInfo.route, color = colors.textSecondary, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            DetailRow(Icons.Filled.FlightTakeoff, "Kalkış Saati", flightInfo.departureTime)
                            DetailRow(Icons.Filled.FlightLand, "Varış Saati", flightInfo.arrivalTime)
                            DetailRow(Icons.Filled.Luggage, "Bagaj Hakkı", flightInfo.baggageAllowance)
                            DetailRow(Icons.Filled.MeetingRoom, "Terminal / Kapı", flightInfo.terminal)

                            // Spacers on both sides of the 1dp divider give the return section the
                            // same breathing room as the outbound section above it.
                            Spacer(Modifier.height(14.dp))
                            Divider(color = colors.border, thickness = 1.dp)
                            Spacer(Modifier.height(10.dp))

                            Text("DÖNÜŞ UÇUŞU: ${flightInfo.returnFlightNumber}", color = colors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Black)
                            Text(text = flightInfo.returnRoute, color = colors.textSecondary, fontSize = 12.sp)
                            // The return leg shows only one time row, and it reuses the takeoff
                            // icon. There is no arrival, baggage or terminal row for it.
                            DetailRow(Icons.Filled.FlightTakeoff, "Dönüş Saati", flightInfo.returnTime)
                        }
                    }
                }
            }

            "Transfer" -> {
                // The transfer tab is a single card. Bus number and plate share the header row,
                // and five detail rows follow.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.card),
                        border = BorderStroke(1.5.dp, colors.accent)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // Bus number and plate are both interpolated into fixed captions,
                                // so empty values still show the captions.
                                Text(text = "KAFİLE OTOBÜSÜ NO: ${transferInfo.busNumber}", color = colors.accent, fontSize = 14.sp, fontWeight = FontWeight.Black)
                                Text("Plaka: ${transferInfo.busPlate}", color = colors.gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(10.dp))
                            DetailRow(Icons.Filled.AltRoute, "Aktif Güzergah", transferInfo.currentRoute)
                            DetailRow(Icons.Filled.Schedule, "Kalkış Saati", transferInfo.departureTime)
                            DetailRow(Icons.Filled.Person, "Kaptan Şoför", transferInfo.driverName)
                            DetailRow(Icons.Filled.Phone, "Kaptan Telefonu", transferInfo.driverPhone)
                            DetailRow(Icons.Filled.Place, "Buluşma Noktası", transferInfo.meetingPoint)
                        }
                    }
                }
            }

            "Vize" -> {
                item {
                    // The visa card is the only one using the successGreen colour, for both its
                    // border and its entry-type heading.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(18.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.card),
                        border = BorderStroke(1.5.dp, colors.successGreen)
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                // Entry type sits left and status sits right in the header,
                                // without any extra label text.
                                Text(text = visaInfo.entryType, color = colors.successGreen, fontSize = 13.sp, fontWeight = FontWeight.Black)
                                Text(text = visaInfo.status, color = colors.gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            }
                            Spacer(Modifier.height(10.dp))
                            DetailRow(Icons.Filled.ConfirmationNumber, "Vize Numarası", visaInfo.visaNumber)
                            // The passport number comes from the profile rather than visaInfo.
                            // This is the only card that reads two different uiState objects.
                            DetailRow(Icons.Filled.Badge, "Pasaport No", profile.passportNo)
                            DetailRow(Icons.Filled.DateRange, "Düzenlenme Tarihi", visaInfo.issueDate)
                            DetailRow(Icons.Filled.EventBusy, "Geçerlilik Bitiş", visaInfo.validUntil)
                            DetailRow(Icons.Filled.Pin, "Suudi Sınır Giriş No", visaInfo.saudiBorderNo)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by every card. Spacing between rows comes from its own 4dp vertical padding, not from the
 * calling Column.
 */
@Composable
private fun DetailRow(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, value: String) {
    val colors = LocalCustomColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so accessibility services skip the icon and read the label
        // and value text instead.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = colors.gold,
            modifier = Modifier.size(16.dp)
        )
        // The 8dp gap separates the 16dp icon from the label text.
        Spacer(Modifier.width(8.dp))
        // The ": " separator is appended here, so callers pass bare labels like "Mesafe". A label
        // that already ended in a colon would show two.
        Text("$label: ", color = colors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Medium)
        // The value is measured after the icon and label, so it gets only the remaining row width.
        // Long addresses or phone numbers wrap within that space.
        Text(value, color = colors.textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
