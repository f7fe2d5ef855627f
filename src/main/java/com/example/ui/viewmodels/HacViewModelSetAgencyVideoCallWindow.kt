/*
 * Stores an agency's video call start and end hours together in one repository update, passing the
 * hours on as given.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun HacViewModel.setAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) {
    FirebaseRepository.updateAgency(
        agencyId,
        mapOf(
            "videoCallStartHour" to startHour,
            "videoCallEndHour" to endHour
        )
    )
}
