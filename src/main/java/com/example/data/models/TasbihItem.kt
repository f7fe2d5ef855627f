/*
 * Immutable counter record starting at zero against a default target of 33; any change to its
 * progress needs copy(), since every field is val.
 */
package com.example.data.models

data class TasbihItem(
    val id: String,
    val name: String,
    val arabicName: String,
    val meaning: String,
    val targetCount: Int = 33,
    val currentCount: Int = 0,
    val totalLoops: Int = 0
)
