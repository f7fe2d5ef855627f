/*
 * Asks the view model for a new family token only when no family portal exists for the user's uid.
 */
package com.example.ui.viewmodels

import com.example.data.models.AppUser
import com.example.data.repository.FirebaseRepository

internal suspend fun ensureFamilyToken(user: AppUser, model: HacViewModel) {
        if (!FirebaseRepository.familyPortalExists(user.uid)) {
            model.generateNewFamilyToken()
        }
    }
