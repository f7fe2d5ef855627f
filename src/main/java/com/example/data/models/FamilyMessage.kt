/*
 * Holds one family chat message as display-ready strings, with three flags that all default to
 * false.
 */
package com.example.data.models

data class FamilyMessage(
    val id: String,
    val senderName: String,
    val relation: String,
    val messageText: String,
    val timestampText: String,
    val isFromPilgrim: Boolean = false,
    val isDuaRequest: Boolean = false,
    val isVideoCallNotice: Boolean = false
)
