/*
 * Holds one pilgrim's identity, travel documents, agency group, hotel rooms, contact and health
 * details, and live status as an immutable value; every field has a default, so a no-argument
 * construction yields a fully populated sample profile.
 */
package com.example.data.models

/**
 * All properties are val, so changes go through copy; batteryPercent has no range check.
 */
data class PilgrimProfile(
    val uid: String = "pilgrim_786",
    val fullName: String = "Osman Korkmaz",
    val nationality: String = "T.C.",
    val passportNo: String = "U12345678",
    val saudiVisaNo: String = "9876543210",
    val agencyId: String = "agency_bereket",
    val agencyName: String = "Bereket Turizm & Hac Organizasyonu",
    val groupName: String = "1. Kafile - Mekke Grubu",
    val invitationCodeUsed: String = "BEREKET2026",
    val hotelMakkah: String = "Swissôtel Makkah (Kabe Manzaralı)",
    val roomMakkah: String = "1408",
    val hotelMadinah: String = "Dar Al Taqwa Hotel",
    val roomMadinah: String = "602",
    val emergencyPhone: String = "+90 555 000 00 00",
    val saudiPhone: String = "+966 50 000 0000",
    val bloodType: String = "A Rh+",
    val hajjiId: String = "HAC-2026-TR-882",
    val isLeader: Boolean = false,
    val isProfileComplete: Boolean = true,
    val currentStatus: String = "Kâbe Tavafında",
    val isOnline: Boolean = true,
    val currentLat: Double = 21.4225,
    val currentLng: Double = 39.8262,
    val batteryPercent: Int = 84
)
