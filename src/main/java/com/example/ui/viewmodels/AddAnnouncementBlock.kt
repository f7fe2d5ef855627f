/*
 * Passes a new announcement, keyed by its agency id, straight to the repository's create call
 * unchanged.
 */
package com.example.ui.viewmodels

import com.example.data.models.Announcement
import com.example.data.repository.FirebaseRepository

suspend fun addAnnouncementBlock(
    agencyId: String,
    newAnn: Announcement,
) {
    FirebaseRepository.createAnnouncement(agencyId, newAnn)
}
