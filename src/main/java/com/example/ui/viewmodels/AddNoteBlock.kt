/*
 * Forwards a new note under the given user id to the repository unchanged.
 */
package com.example.ui.viewmodels

import com.example.data.models.NoteItem
import com.example.data.repository.FirebaseRepository

suspend fun addNoteBlock(
    uid: String,
    newNote: NoteItem,
) {
    FirebaseRepository.createNote(uid, newNote)
}
