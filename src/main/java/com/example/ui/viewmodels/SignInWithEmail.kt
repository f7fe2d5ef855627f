/*
 * Signs in with email and password, then fetches the user's profile. When a profile comes back,
 * the view model is told of the login, the user is greeted aloud by full name and the phone
 * vibrates.
 */
package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update

internal suspend fun signInWithEmail(trimmedEmail: String, trimmedPass: String, model: HacViewModel) {
        val result = FirebaseRepository.signIn(trimmedEmail, trimmedPass)
        val uid = result.getOrNull()
        if (uid != null) {
            val profileResult = FirebaseRepository.fetchUserProfile(uid)
            val profile = profileResult.getOrNull()
            if (profile != null) {
                model.onAuthenticated(profile)
                model.speakText("Hoş geldiniz, ${profile.fullName}")
                model.vibratePhone(100)
            } else {
                // Reached when sign-in succeeded but the profile fetch failed or returned nothing;
                // loading stops and a message is shown.
                model._uiState.update {
                    it.copy(isAuthLoading = false, feedbackMessage = "Hesap bulundu ama profil verisi eksik. Yönetici ile iletişime geçin.")
                }
            }
        } else {
            model._uiState.update { it.copy(isAuthLoading = false, feedbackMessage = "Hatalı şifre veya e-posta!") }
        }
    }
