/*
 * Sets the agency's AI assistant flag to the passed value rather than flipping the stored one.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun HacViewModel.toggleAgencyAi(agencyId: String, next: Boolean) {
    FirebaseRepository.updateAgency(agencyId, mapOf("isAiAssistantEnabled" to next))
}
