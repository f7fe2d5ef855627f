package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

/**
 * Marks each of the given panic alerts as resolved, one after another.
 */
suspend fun resolvePanic(openAlertIds: List<String>) {
    // Alerts are resolved in list order; an empty list does nothing.
    openAlertIds.forEach { id ->
        FirebaseRepository.resolvePanicAlert(id)
    }
}
