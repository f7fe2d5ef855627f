/*
 * Sets an agency's isVideoCallEnabled flag by passing updateAgency a one-entry map.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun toggleAgencyVideoCall(agencyId: String, next: Boolean) {
    FirebaseRepository.updateAgency(agencyId, mapOf("isVideoCallEnabled" to next))
}
