package com.example.ui.viewmodels

import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update

internal suspend fun HacViewModel.saveLogistics(
    agencyId: String,
    flight: FlightInfo,
    hotel: HotelInfo,
    transfer: TransferInfo,
    visa: VisaInfo
) {
    val result = FirebaseRepository.saveLogistics(agencyId, flight, hotel, transfer, visa)
    if (result.isSuccess) {
        // Success and failure both go through feedbackMessage, so the UI shows the confirmation the
        // same way it shows an error.
        _uiState.update { it.copy(feedbackMessage = "Uçuş/otel/transfer/vize bilgisi güncellendi.") }
    } else {
        // If the result carries no exception, the text ends in "null".
        _uiState.update { it.copy(feedbackMessage = "Kaydedilemedi: ${result.exceptionOrNull()?.message}") }
    }
}
