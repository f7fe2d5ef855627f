package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Agency
import com.example.data.models.AiChatMessage
import com.example.data.models.InvitationCode
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    fun sendAiPrompt(prompt: String) {
        if (prompt.isBlank()) return

        // Check if selected agency has authorized its own Gemini usage
        val agency = _uiState.value.currentAgency
        // A null agency does not block the prompt; only an agency with the assistant turned off
        // does.
        if (agency != null && !agency.isAiAssistantEnabled) {
            val deniedMessage = AiChatMessage(
                id = "ai_blocked_${System.currentTimeMillis()}",
                text = "⚠️ Muhterem Hacım, bağlı olduğunuz acente (${agency.name}) bu paket için Yapay Zeka Danışman modülünü aktif etmemiştir. Bilgi almak için acente yetkilinizle iletişime geçebilirsiniz.",
                isUser = false,
                timestamp = "Şimdi"
            )
            // The user's text and the denial are added in one update, so they always appear as a
            // pair and isAiTyping is never set on this path.
            _uiState.update { state ->
                state.copy(
                    aiChatMessages = state.aiChatMessages + AiChatMessage(
                        id = "user_${System.currentTimeMillis()}",
                        text = prompt,
                        isUser = true,
                        timestamp = "Şimdi"
                    ) + deniedMessage
                )
            }
            return
        }

        val userMsg = AiChatMessage(
            id = "user_${System.currentTimeMillis()}",
            text = prompt,
            isUser = true,
            timestamp = "Şimdi"
        )

        // The user message and the typing flag are set together before the request starts, so the
        // UI shows both at once.
        _uiState.update { state ->
            state.copy(
                isAiTyping = true,
                aiChatMessages = state.aiChatMessages + userMsg
            )
        }

        viewModelScope.launch {
            sendAiPromptRequest(prompt, this@HacViewModel)
        }
    }

    /**
     * This only delegates to toggleAgencyAi.
     */
    fun toggleAgencyAiAssistant(agencyId: String) {
        toggleAgencyAi(agencyId)
    }

    fun toggleAgencyAi(agencyId: String) {
        var targetStatus = true
        // MutableStateFlow.update may rerun this lambda when another writer races it, so
        // targetStatus holds the value from the run that was committed. If no agency matches
        // agencyId, the list is unchanged and targetStatus stays true, so the request still sends
        // true.
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isAiAssistantEnabled
                    it.copy(isAiAssistantEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, errorMessage = "Acente Yapay Zeka (Gemini AI) erişim durumu güncellendi.")
        }
        // The request runs after the local state has already flipped, and the result is not
        // written back into the state here.
        viewModelScope.launch {
            toggleAgencyAiRequest(agencyId, targetStatus)
        }
    }

    fun toggleAgencyWalkie(agencyId: String) {
        var targetStatus = true
        // As in toggleAgencyAi, the value sent is taken inside the update lambda, and an unknown
        // id sends true.
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isWalkieEnabled
                    it.copy(isWalkieEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, errorMessage = "Acente Telsiz erişim durumu güncellendi.")
        }
        viewModelScope.launch {
            toggleAgencyWalkieRequest(agencyId, targetStatus)
        }
    }

    fun toggleAgencyVideoCall(agencyId: String) {
        var targetStatus = true
        // Same capture rule as the other toggles, applied to isVideoCallEnabled.
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isVideoCallEnabled
                    it.copy(isVideoCallEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, errorMessage = "Acente görüntülü arama erişim durumu güncellendi.")
        }
        viewModelScope.launch {
            toggleAgencyVideoCallRequest(agencyId, targetStatus)
        }
    }

    fun setAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) {
        // The hours are stored exactly as given; no range or order check is applied here.
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    it.copy(videoCallStartHour = startHour, videoCallEndHour = endHour)
                } else it
            }
            state.copy(agencies = list, errorMessage = "Görüntülü arama saat aralığı güncellendi.")
        }
        viewModelScope.launch {
            setAgencyVideoCallWindowRequest(agencyId, startHour, endHour)
        }
    }

    fun createAgency(
        name: String,
        licenseNo: String,
        managerName: String,
        contactPhone: String,
        saudiPhone: String,
        makkahHotel: String,
        madinahHotel: String,
        quota: Int
    ) {
        // The id comes from the clock, so two agencies made in the same millisecond would get the
        // same id.
        val safeId = "agency_${System.currentTimeMillis()}"
        // A blank license gets a random four-digit number in the range 1000 to 9999.
        val defaultLicense = if (licenseNo.isBlank()) "TURSAB-${(1000..9999).random()}" else licenseNo
        val defaultMekke = if (makkahHotel.isBlank()) "Mekke Oteli" else makkahHotel
        val defaultMedine = if (madinahHotel.isBlank()) "Medine Oteli" else madinahHotel
        // Zero or negative quota falls back to a capacity of 100.
        val finalCapacity = if (quota > 0) quota else 100

        val newAgency = Agency(
            id = safeId,
            name = name,
            licenseNo = defaultLicense,
            managerName = managerName,
            contactPhone = contactPhone,
            saudiPhone = saudiPhone,
            makkahHotel = defaultMekke,
            madinahHotel = defaultMedine,
            guestCapacity = finalCapacity,
            currentGuestCount = 0,
            isActive = true,
            isAiAssistantEnabled = true,
            isWalkieEnabled = true,
            packageTier = "Enterprise SaaS Pro",
            registrationDate = "Bugün"
        )

        // The new agency goes to the front of the list and becomes the selected agency.
        _uiState.update { state ->
            state.copy(
                agencies = listOf(newAgency) + state.agencies,
                currentAgencyId = newAgency.id,
                errorMessage = "'$name' acentesi başarıyla sisteme tanımlandı."
            )
        }
        viewModelScope.launch {
            createAgencyRequest(newAgency)
        }
        speakText("$name acentesi sisteme eklendi.")
    }

    fun toggleAgencyStatus(agencyId: String) {
        // Same capture rule; unlike the other toggles, errorMessage is left untouched.
        var targetStatus = true
        _uiState.update { state ->
            val updatedAgencies = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isActive
                    it.copy(isActive = targetStatus)
                } else it
            }
            state.copy(agencies = updatedAgencies)
        }
        viewModelScope.launch {
            toggleAgencyStatusRequest(agencyId, targetStatus)
        }
    }

    fun generateInvitationCode(
        agencyId: String,
        customCode: String,
        groupName: String,
        hotelMakkah: String,
        hotelMadinah: String,
        maxUses: Int,
        note: String
    ) {
        // An unknown agencyId falls back to the first agency. If the list is empty, the caller's
        // agencyId is kept with the default name.
        val agency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val agencyName = agency?.name ?: "Bereket Turizm"

        // A custom code is trimmed and uppercased. Otherwise the first three letters of the name
        // get a four-digit suffix, so "Kabe Tur" might give "KAB-4821". A name shorter than three
        // letters gives a shorter prefix.
        val finalCode = if (customCode.isNotBlank()) customCode.trim().uppercase() else "${agencyName.take(3).uppercase()}-${(1000..9999).random(SecureRandom().asKotlinRandom())}"

        val newCode = InvitationCode(
            code = finalCode,
            agencyId = agency?.id ?: agencyId,
            agencyName = agencyName,
            groupName = if (groupName.isBlank()) "Genel Mekke-Medine Kafilesi" else groupName,
            hotelMakkah = if (hotelMakkah.isBlank()) agency?.makkahHotel ?: "Mekke Oteli" else hotelMakkah,
            hotelMadinah = if (hotelMadinah.isBlank()) agency?.madinahHotel ?: "Medine Oteli" else hotelMadinah,
            maxUses = if (maxUses > 0) maxUses else 50,
            currentUses = 0,
            expiryDate = "30.06.2026",
            isActive = true,
            lastUsedNotes = if (note.isBlank()) "Acente Kafile Davet Kodu" else note
        )

        // Any code with the same text is dropped first, so a repeated code replaces the old entry
        // and moves to the front.
        _uiState.update { state ->
            state.copy(
                invitationCodes = listOf(newCode) + state.invitationCodes.filter { it.code != finalCode },
                errorMessage = "Davet Kodu Oluşturuldu: $finalCode"
            )
        }
        viewModelScope.launch {
            generateInvitationCodeRequest(newCode)
        }
        speakText("Hacılar için davet kodu üretildi: $finalCode")
    }

}
