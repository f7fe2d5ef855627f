/*
 * Passes an invitation code that is already built to the repository to create; nothing here sets
 * its value.
 */
package com.example.ui.viewmodels

import com.example.data.models.InvitationCode
import com.example.data.repository.FirebaseRepository

internal suspend fun generateInvitationCode(code: InvitationCode) {
    FirebaseRepository.createInvitationCode(code)
}
