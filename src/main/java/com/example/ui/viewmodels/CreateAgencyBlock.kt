/*
 * Passes a new agency object to the repository's create call without changes.
 */
package com.example.ui.viewmodels

import com.example.data.models.Agency
import com.example.data.repository.FirebaseRepository

suspend fun createAgencyBlock(
    newAgency: Agency,
) {
    FirebaseRepository.createAgency(newAgency)
}
