/*
 * Sets an agency's isWalkieEnabled flag by passing updateAgency a one-entry map.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun toggleAgencyWalkie(agencyId: String, next: Boolean) {
    FirebaseRepository.updateAgency(agencyId, mapOf("isWalkieEnabled" to next))
}
