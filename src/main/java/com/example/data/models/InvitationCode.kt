/*
 * Describes one invitation code tied to an agency and group, with usage limits and an active flag.
 */
package com.example.data.models

/**
 * validUntil is a String, not a date type.
 */
data class InvitationCode(
    val code: String,
    val agencyId: String,
    val agencyName: String,
    val groupName: String,
    val hotelMakkah: String,
    val hotelMadinah: String,
    val maxUses: Int = 50,
    val usedCount: Int = 0,
    val validUntil: String = "30.06.2026",
    val isActive: Boolean = true,
    val note: String = "Genel Kafile Kayıt Kodu"
)
