/*
 * Holds one user profile: uid, email, fullName and role are required, and every other field
 * defaults to an empty string.
 */
package com.example.data.models

data class AppUser(
    val uid: String,
    val email: String,
    val fullName: String,
    val role: String,
    val agencyId: String = "",
    val agencyName: String = "",
    val hajjiId: String = "",
    val invitationCode: String = "",
    val phone: String = "",
    val passportNo: String = "",
    val roomNo: String = "",
    val bloodType: String = ""
)
