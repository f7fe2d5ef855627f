/*
 * Deletes one announcement by its id through a single repository call.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

suspend fun deleteAnnouncementBlock(
    id: String,
) {
    FirebaseRepository.deleteAnnouncement(id)
}
