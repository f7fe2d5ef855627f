/*
 * Holds one pilgrim's panic alert as an immutable value: who raised it, their agency and group,
 * where, battery level and resolution state.
 */
package com.example.data.models

/**
 * Alerts start unresolved unless isResolved is given; copy(isResolved = true) yields the resolved
 * record, and the time is kept only as text.
 */
data class PanicAlert(
    val id: String,
    val pilgrimUid: String,
    val pilgrimName: String,
    val pilgrimPhone: String,
    val saudiPhone: String,
    val passportNo: String,
    val agencyId: String,
    val agencyName: String,
    val groupName: String,
    val roomInfo: String,
    val bloodType: String,
    val locationName: String,
    val lat: Double,
    val lng: Double,
    val batteryPercent: Int,
    val timestampText: String,
    val isResolved: Boolean = false
)
