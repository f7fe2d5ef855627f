/*
 * Announces a family video call only by saving the given notice message for uid through the
 * repository.
 */
package com.example.ui.viewmodels

import com.example.data.models.FamilyMessage
import com.example.data.repository.FirebaseRepository

internal suspend fun HacViewModel.startFamilyVideoCall(uid: String, noticeMsg: FamilyMessage) {
    FirebaseRepository.createFamilyMessage(uid, noticeMsg)
}
