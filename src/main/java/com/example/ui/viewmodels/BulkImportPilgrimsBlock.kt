/*
 * Saves each imported pilgrim one at a time, then writes the caller's precomputed total as the
 * agency's registered count.
 */
package com.example.ui.viewmodels

import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository

suspend fun bulkImportPilgrimsBlock(
    newPilgrims: List<PilgrimProfile>,
    targetAgencyId: String,
    newTotal: Int,
) {
    newPilgrims.forEach { profile ->
        FirebaseRepository.savePilgrim(profile)
    }
    // The total replaces the stored count instead of adding to it, and an empty list still writes
    // it.
    FirebaseRepository.updateAgency(
        targetAgencyId,
        mapOf("registeredPilgrimsCount" to newTotal)
    )
}
