/*
 * Hands a panic alert to createPanicAlert keyed by the profile's uid; no other profile field is
 * read.
 */
package com.example.ui.viewmodels

import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository

internal suspend fun triggerPanic(profile: PilgrimProfile, alert: PanicAlert) {
    FirebaseRepository.createPanicAlert(profile.uid, alert)
}
