/*
 * Hands a ready family message for uid to the repository and sets no UI feedback.
 */
package com.example.ui.viewmodels

import com.example.data.models.FamilyMessage
import com.example.data.repository.FirebaseRepository

internal suspend fun HacViewModel.sendFamilyMessage(uid: String, newMsg: FamilyMessage) {
    FirebaseRepository.createFamilyMessage(uid, newMsg)
}
