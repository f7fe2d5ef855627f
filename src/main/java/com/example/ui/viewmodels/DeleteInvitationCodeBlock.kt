/*
 * Removes one invitation code, keyed by the code itself, through the repository.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

suspend fun deleteInvitationCodeBlock(
    code: String,
) {
    FirebaseRepository.deleteInvitationCode(code)
}
