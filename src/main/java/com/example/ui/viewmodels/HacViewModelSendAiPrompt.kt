package com.example.ui.viewmodels

import com.example.data.models.AiChatMessage
import com.example.data.network.GeminiService
import kotlinx.coroutines.flow.update

internal suspend fun HacViewModel.sendAiPrompt(prompt: String) {
    // Suspends until the advisor answers; no error branch here.
    val response = GeminiService.askHacAdvisor(prompt)
    val aiMsg = AiChatMessage(
        id = "ai_${System.currentTimeMillis()}",
        text = response,
        isUser = false,
        timestamp = "Şimdi"
    )
    // Appends the reply after the existing chat and clears isAiLoading, which this function never
    // sets to true.
    _uiState.update {
        it.copy(
            aiChatMessages = it.aiChatMessages + aiMsg,
            isAiLoading = false
        )
    }
}
