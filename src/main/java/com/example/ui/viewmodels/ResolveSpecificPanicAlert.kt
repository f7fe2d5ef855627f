package com.example.ui.viewmodels

import com.example.data.repository.FirebaseRepository

/**
 * Marks a single panic alert as resolved.
 */
suspend fun resolveSpecificPanicAlert(alertId: String) {
    // The repository result is not inspected, so a failure goes unreported.
    FirebaseRepository.resolvePanicAlert(alertId)
}
