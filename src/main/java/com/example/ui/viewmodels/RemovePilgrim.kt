package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

/**
 * Deletes the pilgrim record with the given uid.
 */
suspend fun removePilgrim(uid: String) {
    // The deletion result is ignored, so a failed delete is silent to the caller.
    FirebaseRepository.deletePilgrim(uid)
}
