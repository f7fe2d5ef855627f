/*
 * Holds lodging details for two stays, one field group per city, where only the Makkah group
 * carries shuttle info.
 */
package com.example.data.models

/**
 * Every field is an immutable String with a default, so HotelInfo() builds without arguments and
 * copy() changes single values.
 */
data class HotelInfo(
    val makkahHotelName: String = "Swissôtel Makkah Clock Tower",
    val makkahRoomNo: String = "1408 (14. Kat)",
    val makkahDistance: String = "Harem Meydanına Sıfır / Doğrudan Asansör",
    val makkahShuttleInfo: String = "24 Saat Yürüyüş Tüneli",
    val makkahAddress: String = "Abraj Al Bait Complex, King Abdul Aziz Rd, Mecca",
    
    val madinahHotelName: String = "Dar Al Taqwa Hotel Madinah",
    val madinahRoomNo: String = "602 (6. Kat)",
    val madinahDistance: String = "Mescid-i Nebevi Hanımlar Kapısına 50 metre",
    val madinahAddress: String = "Northern Central Area, Bada'ah, Medina"
)
