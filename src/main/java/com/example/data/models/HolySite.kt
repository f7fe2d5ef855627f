/*
 * Immutable record of one site with latitude, longitude, an integer distance and text fields;
 * equality spans every property.
 */
package com.example.data.models

/**
 * The last five properties have defaults of empty strings or false, so callers may omit them.
 */
data class HolySite(
    val id: String,
    val name: String,
    val arabicName: String,
    val category: String,
    val lat: Double,
    val lng: Double,
    val distanceMeters: Int,
    val summary: String,
    val spiritualStory: String,
    val duaTextArabic: String,
    val duaTurkishTranslit: String,
    val duaMeaning: String,
    val imageUrl: String = "",
    val visitDate: String = "",
    val visitTime: String = "",
    val isCustomAdded: Boolean = false,
    val agencyId: String = ""
)
