/*
 * Holds one chat message; isThinking defaults to false and suggestions to an empty list.
 */
package com.example.data.models

data class AiChatMessage(
    val id: String,
    val text: String,
    val isUser: Boolean,
    val timestamp: String,
    val isThinking: Boolean = false,
    val suggestions: List<String> = emptyList()
)
