package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update

/**
 * Loads the stored profile of an already signed-in uid and authenticates with it;
 * if no profile can be loaded, only ends the loading state.
 */
suspend fun HacViewModel.resumeSessionIfSignedIn(uid: String) {
    val profileResult = FirebaseRepository.fetchUserProfile(uid)
    val profile = profileResult.getOrNull()
    // A failed fetch and a missing profile are treated alike: the user stays signed in but is not
    // authenticated, and no message is shown.
    if (profile != null) {
        onAuthenticated(profile)
    } else {
        _uiState.update { st -> st.copy(isAuthLoading = false) }
    }
}
