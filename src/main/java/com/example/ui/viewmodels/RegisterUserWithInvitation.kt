package com.example.ui.viewmodels

import com.example.data.models.AppUser
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update

/**
 * Creates the account, redeems the invitation code and saves the new pilgrim's user and profile
 * records under the agency that issued the code. If the code cannot be redeemed, deletes the new
 * account again.
 */
suspend fun HacViewModel.registerUserWithInvitation(
    email: String,
    password: String,
    code: String,
    fullName: String,
    phone: String,
    passport: String,
    room: String,
    bloodType: String
) {
    val trimmedEmail = email.trim()
    val trimmedPass = password.trim()
    val trimmedCode = code.trim()

    // Sign-up runs before the code is redeemed, so a failed redemption deletes the created account
    // and the same e-mail can register again.
    val authResult = FirebaseRepository.signUp(trimmedEmail, trimmedPass)
    val createdUid = authResult.getOrNull()
    if (createdUid == null) {
        _uiState.update { st -> st.copy(isAuthLoading = false, feedbackMessage = authResult.exceptionOrNull()?.message ?: "Hesap oluşturulamadı. Bu e-posta zaten kayıtlı olabilir.") }
        return
    }

    // Redeeming happens only after an account exists; if it fails, the account is deleted and the
    // session closed again so no pilgrim is left signed in without an agency.
    val codeResult = FirebaseRepository.redeemInvitationCode(trimmedCode)
    val invitation = codeResult.getOrNull()
    if (invitation == null) {
        FirebaseRepository.deleteCurrentUser()
        FirebaseRepository.signOut()
        _uiState.update { st -> st.copy(isAuthLoading = false, feedbackMessage = codeResult.exceptionOrNull()?.message ?: "Geçersiz veya dolu davet kodu.") }
        speakText("Geçersiz davet kodu. Davetsiz kayıt yapılamaz.")
        vibratePhone(300)
        return
    }

    // The three-digit suffix gives only 900 values, so two pilgrims can receive the same code.
    val randomCode = "HAC-2026-${(100..999).random()}"
    val newUser = AppUser(
        createdUid,
        trimmedEmail,
        fullName.trim(),
        "pilgrim",
        invitation.agencyId,
        invitation.agencyName,
        randomCode,
        invitation.code,
        phone.ifBlank { "+90 500 000 00 00" },
        passport.ifBlank { "U${(10000000..99999999).random()}" },
        room.ifBlank { "1408" },
        bloodType.ifBlank { "0 Rh+" }
    )

    // Agency fields come from the invitation, while passport, room, phone and blood type reuse the
    // defaults already filled into newUser so both records agree.
    val newPilgrim = PilgrimProfile(
        uid = createdUid,
        fullName = newUser.fullName,
        passportNo = newUser.passportNo,
        agencyId = invitation.agencyId,
        agencyName = invitation.agencyName,
        groupName = invitation.groupName,
        invitationCodeUsed = invitation.code,
        hotelMakkah = invitation.hotelMakkah,
        roomMakkah = newUser.roomNo,
        hotelMadinah = invitation.hotelMadinah,
        emergencyPhone = newUser.phone,
        bloodType = newUser.bloodType,
        hajjiId = randomCode,
        isLeader = false,
        isProfileComplete = true,
        currentStatus = "Kayıt Yaptı",
        isOnline = true
    )

    // The user record is saved before the pilgrim record. If either write fails, the new account
    // is deleted again and the failure shown instead of authenticating.
    val saveError = FirebaseRepository.saveUserProfile(newUser).exceptionOrNull()
        ?: FirebaseRepository.savePilgrim(newPilgrim).exceptionOrNull()
    if (saveError != null) {
        FirebaseRepository.deleteCurrentUser()
        FirebaseRepository.signOut()
        _uiState.update { st -> st.copy(isAuthLoading = false, feedbackMessage = saveError.message ?: "Kayıt bilgileri kaydedilemedi.") }
        return
    }

    _uiState.update { st -> st.copy(profile = newPilgrim) }

    // Authentication happens only after both records have been written, so the profile it uses
    // matches the stored user.
    onAuthenticated(newUser)
    vibratePhone(200)
    speakText("Tebrikler ${newUser.fullName}. ${invitation.agencyName} kafilesine kaydınız tamamlandı.")
}
