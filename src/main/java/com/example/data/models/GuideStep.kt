/*
 * Immutable value type for one numbered guide step, holding its category, texts, ordered sub-step
 * strings and tips.
 */
package com.example.data.models

data class GuideStep(
    val id: String,
    val stepNumber: Int,
    val category: String,
    val title: String,
    val subtitle: String,
    val arabicTitle: String,
    val description: String,
    val stepsList: List<String>,
    val arabicDua: String,
    val turkishTranslit: String,
    val turkishMeaning: String,
    val tips: String
)
