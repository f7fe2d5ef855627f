/*
 * Holds one agency's identity, contact and hotel details, its pilgrim quota and count, feature
 * switches and a video-call hour window; by default an agency has a quota of 100, no pilgrims, and
 * is active with all three features on.
 */
package com.example.data.models

data class Agency(
    val id: String,
    val name: String,
    val licenseNo: String,
    val managerName: String,
    val contactPhone: String,
    val saudiPhone: String,
    val makkahHotel: String,
    val madinahHotel: String,
    val quota: Int = 100,
    val registeredPilgrimsCount: Int = 0,
    val isActive: Boolean = true,
    val isAiAssistantEnabled: Boolean = true,
    val isWalkieEnabled: Boolean = true,
    val isVideoCallEnabled: Boolean = true,
    val videoCallStartHour: Int = 0,
    val videoCallEndHour: Int = 24,
    val subscriptionPlan: String = "Enterprise Pro",
    val createdAt: String = "10.01.2026"
)
