/*
 * Deletes a note by its id, suspending until the repository's delete call returns.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

internal suspend fun deleteNote(id: String) {
    FirebaseRepository.deleteNote(id)
}
