/*
 * A function object that, when invoked, passes the note's id to the delete callback.
 */
package com.example.ui.screens

import com.example.data.models.NoteItem

internal class NoteDeleteAction(
    private val onDeleteNote: (String) -> Unit,
    private val note: NoteItem
) : () -> Unit {
    override fun invoke() {
        onDeleteNote(note.id)
    }
}
