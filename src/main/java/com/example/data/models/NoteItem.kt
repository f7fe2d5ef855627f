/*
 * Holds one note, flagged when it is a dua request.
 */
package com.example.data.models

data class NoteItem(
    val id: String,
    val title: String,
    val content: String,
    val isDuaRequest: Boolean = false,
    val dateText: String
)
