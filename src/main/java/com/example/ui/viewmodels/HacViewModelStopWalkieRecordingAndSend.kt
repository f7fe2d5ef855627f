/*
 * Reads and deletes the local recording, uploads its bytes for the agency, then saves the message
 * with the returned audio URL; without a URL no message is saved and feedbackMessage asks for a
 * retry.
 */
package com.example.ui.viewmodels

import com.example.data.models.WalkieMessage
import com.example.data.repository.FirebaseRepository
import java.io.File
import kotlinx.coroutines.flow.update

internal suspend fun HacViewModel.stopWalkieRecordingAndSend(file: File, agencyId: String, newMsg: WalkieMessage) {
    // The recording is removed as soon as it has been read, even if reading fails
    val audioBytes = try {
        file.readBytes()
    } finally {
        file.delete()
    }
    val uploadRes = FirebaseRepository.uploadWalkieAudio(agencyId, audioBytes)
    // A failed upload result becomes null here, which leads to the feedback branch.
    val audioUrl = uploadRes.getOrNull()

    if (audioUrl != null) {
        FirebaseRepository.createWalkieMessage(agencyId, newMsg, audioUrl)
    } else {
        _uiState.update { it.copy(feedbackMessage = "Telsiz mesajı gönderilemedi, tekrar deneyin.") }
    }
}
