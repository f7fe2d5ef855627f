/*
 * Saves one pilgrim, then raises its agency's registered count by one.
 */
package com.example.ui.viewmodels

import com.example.data.models.Agency
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository

suspend fun addPilgrimDirectBlock(
    newPilgrim: PilgrimProfile,
    agency: Agency?,
) {
    FirebaseRepository.savePilgrim(newPilgrim)
    // The count comes from the passed agency snapshot rather than a fresh read: 5 becomes 6, and a
    // null agency gives 1.
    FirebaseRepository.updateAgency(
        newPilgrim.agencyId,
        mapOf("registeredPilgrimsCount" to (agency?.registeredPilgrimsCount ?: 0) + 1)
    )
}
