/*
 * Describes one voice message as immutable values: id, sender name and role, duration and time
 * text are required, and the other fields have defaults.
 */
package com.example.data.models

data class WalkieMessage(
    val id: String,
    val senderName: String,
    val senderRole: String,
    val durationSec: Int,
    val timeText: String,
    val isMine: Boolean = false,
    val isUrgent: Boolean = false,
    val channel: String = "KAFİLE",
    val agencyId: String = "agency_bereket",
    val audioUrl: String = "",
    val senderId: String = ""
)
