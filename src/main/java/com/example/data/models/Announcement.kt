/*
 * Holds one announcement; timeAgo is ready-made text, and isRead defaults to false.
 */
package com.example.data.models

data class Announcement(
    val id: String,
    val title: String,
    val content: String,
    val type: String,
    val authorName: String,
    val timeAgo: String,
    val isRead: Boolean = false
)
