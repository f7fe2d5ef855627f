/*
 * Holds outbound and return flight details as display text, with every field defaulted.
 */
package com.example.data.models

/**
 * Times are plain strings, so nothing here parses or compares them; the return leg has no airline
 * or terminal field of its own.
 */
data class FlightInfo(
    val airline: String = "Türk Hava Yolları",
    val flightNumber: String = "TK 5142",
    val route: String = "İstanbul (IST) ➔ Cidde (JED)",
    val departureTime: String = "24 Mayıs 2026 - 10:45",
    val arrivalTime: String = "24 Mayıs 2026 - 14:35",
    val pnr: String = "TK98X7Z",
    val baggageAllowance: String = "2 x 23 kg + 8 kg Kabin + 5L Zemzem",
    val terminal: String = "Dış Hatlar Terminal 1 - Kapı B12",
    val returnFlightNumber: String = "TK 5143",
    val returnRoute: String = "Medine (MED) ➔ İstanbul (IST)",
    val returnTime: String = "12 Haziran 2026 - 18:20"
)
