/*
 * Passes an invitation code and its new active state to setInvitationCodeActive.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun toggleInvitationCode(code: String, nextActive: Boolean) {
    FirebaseRepository.setInvitationCodeActive(code, nextActive)
}
