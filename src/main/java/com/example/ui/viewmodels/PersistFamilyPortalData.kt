/*
 * Saves family portal data under the given uid by passing both straight to the repository.
 */
package com.example.ui.viewmodels

import com.example.data.models.FamilyPortalData
import com.example.data.repository.FirebaseRepository

internal suspend fun persistFamilyPortalData(uid: String, data: FamilyPortalData) {
    FirebaseRepository.saveFamilyPortalData(uid, data)
}
