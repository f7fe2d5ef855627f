/*
 * Sets an agency's isActive flag by passing updateAgency a one-entry map.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun toggleAgencyStatus(agencyId: String, nextActive: Boolean) {
    FirebaseRepository.updateAgency(agencyId, mapOf("isActive" to nextActive))
}
