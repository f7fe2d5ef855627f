package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.FamilyPortalData
import com.example.data.models.PilgrimProfile
import com.example.data.repository.FirebaseRepository
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel responsible for managing Hac UI state, Firebase synchronization, and TTS.
 */
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Members used here but declared elsewhere in this class:
    //   val _uiState: MutableStateFlow<HacUiState>
    //   private fun detachFirestoreListeners()
    //   fun speakText(text: String)

    /**
     * Starts an email/password sign-in; returns false if either field is blank.
     */
    fun loginWithEmail(email: String, pass: String): Boolean {
        // Email is lowercased so the same address matches whatever its case. The password is
        // trimmed as well, so leading or trailing spaces are never part of it.
        val normalizedEmail = email.trim().lowercase()
        val cleanPass = pass.trim()

        if (normalizedEmail.isBlank() || cleanPass.isBlank()) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen e-posta ve şifrenizi giriniz.") }
            return false
        }

        // isAuthenticating is set before the coroutine starts. Clearing it is left to
        // loginWithEmailAttempt.
        _uiState.update { it.copy(isAuthenticating = true, feedbackMessage = null) }

        viewModelScope.launch {
            loginWithEmailAttempt(trimmedEmail = normalizedEmail, trimmedPass = cleanPass, viewModel = this@HacViewModel)
        }
        // True only means the attempt was started, not that sign-in succeeded.
        return true
    }

    /**
     * Validates the input and starts self-registration with an invitation code.
     */
    fun registerUserWithInvitation(
        email: String,
        pass: String,
        fullName: String,
        invitationCodeInput: String,
        phone: String,
        passportNo: String,
        roomNo: String,
        bloodType: String
    ): Boolean {
        val normalizedEmail = email.trim().lowercase()
        val cleanPass = pass.trim()
        // The invitation code is uppercased so codes match regardless of input case. An empty code
        // is not rejected here.
        val cleanCode = invitationCodeInput.trim().uppercase()

        if (normalizedEmail.isBlank() || !normalizedEmail.contains("@")) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen geçerli bir e-posta adresi giriniz.") }
            return false
        }
        // The length is checked after trimming, so "  abc " fails with length 3.
        if (cleanPass.length < 4) {
            _uiState.update { it.copy(feedbackMessage = "Şifreniz en az 4 karakter olmalıdır.") }
            return false
        }
        if (fullName.isBlank()) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen Ad Soyad bilginizi giriniz.") }
            return false
        }

        _uiState.update { it.copy(isAuthenticating = true, feedbackMessage = null) }

        viewModelScope.launch {
            submitInvitationRegistration(
                normalizedEmail = normalizedEmail,
                cleanPass = cleanPass,
                viewModel = this@HacViewModel,
                cleanCode = cleanCode,
                fullName = fullName,
                phone = phone,
                passportNo = passportNo,
                roomNo = roomNo,
                bloodType = bloodType
            )
        }

        return true
    }

    /**
     * Logs out the current user and resets session state.
     */
    fun logout() {
        // Listeners are detached before sign-out and before the lists are cleared. Otherwise a
        // late snapshot could refill the state after it is reset.
        detachFirestoreListeners()
        FirebaseRepository.signOut()
        _uiState.update {
            it.copy(
                alerts = emptyList(),
                announcements = emptyList(),
                chatMessages = emptyList(),
                lostReports = emptyList(),
                isLoggedIn = false,
                currentUser = null,
                userRole = "pilgrim",
                agencies = emptyList(),
                invitationCodes = emptyList(),
                pilgrimsList = emptyList(),
                feedbackMessage = "Oturum başarıyla kapatıldı.",
                familyNotifications = emptyList(),
                familyPortalData = FamilyPortalData()
            )
        }
        speakText("Oturum kapatıldı.")
    }

    fun setUserRole(role: String) {
        _uiState.update { it.copy(userRole = role) }
    }

    fun selectAgency(agencyId: String) {
        _uiState.update { it.copy(selectedAgencyId = agencyId) }
    }

    fun clearFeedback() {
        _uiState.update { it.copy(feedbackMessage = null) }
    }

    /**
     * Parses a multiline raw text block of pilgrim rows into PilgrimProfile records,
     * adds them to the UI state and persists them.
     */
    fun bulkImportPilgrims(agencyId: String, rawText: String): Int {
        if (rawText.isBlank()) return 0

        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        var importCount = 0

        // An unknown agencyId falls back to the first agency in state. With no agencies at all,
        // the fixed tour and hotel names below are used and the raw agencyId is kept.
        val currentAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val tourName = currentAgency?.name ?: "Bereket Turizm"
        val mHotel = currentAgency?.makkahHotel ?: "Swissôtel Makkah"
        val mdHotel = currentAgency?.madinahHotel ?: "Dar Al Taqwa Hotel"

        val generatedPilgrims = mutableListOf<PilgrimProfile>()

        for (line in lines) {
            // Support tab-, semicolon-, pipe- or comma-separated tables
            val tokens = when {
                line.contains("\t") -> line.split("\t")
                line.contains(";") -> line.split(";")
                line.contains("|") -> line.split("|")
                else -> line.split(",")
            }.map { it.trim() }

            // Rows with an empty first cell are skipped rather than imported without a name.
            if (tokens.isEmpty() || tokens[0].isBlank()) continue

            // Format expected: [Ad Soyad, Pasaport No, Telefon, Oda No, Kan Grubu]
            // Skip a header row whose first cell is "Ad Soyad", "İsim" or "Name"
            if (tokens[0].equals("Ad Soyad", ignoreCase = true) || tokens[0].equals("İsim", ignoreCase = true) || tokens[0].equals("Name", ignoreCase = true)) {
                continue
            }

            val name = tokens.getOrNull(0) ?: continue
            // Blank or missing cells fall back to random placeholders, so a row with only a name
            // still imports. The passport fallback is "U" plus an 8-digit number, e.g.
            // "U48213907".
            val passport = tokens.getOrNull(1)?.takeIf { it.isNotBlank() } ?: ("U" + (10000000..99999999).random())
            val phone = tokens.getOrNull(2)?.takeIf { it.isNotBlank() } ?: ("+90 532 " + (100..999).random() + " " + (10..99).random() + " " + (10..99).random())
            // The room fallback is 1 to 18, then "0", then 1 to 9, e.g. 12 and 5 give "1205".
            val room = tokens.getOrNull(3)?.takeIf { it.isNotBlank() } ?: ((1..18).random().toString() + "0" + (1..9).random())
            val blood = tokens.getOrNull(4)?.takeIf { it.isNotBlank() } ?: "0 Rh+"

            // The millisecond timestamp can repeat within one loop. The importCount suffix keeps
            // ids distinct within a single import, e.g. "pilgrim_bulk_1700000000000_0", "..._1".
            val newIdentifier = "pilgrim_bulk_${System.currentTimeMillis()}_${importCount}"
            val fbId = currentAgency?.id ?: agencyId

            // Derive operational parameters
            val staticSer = "98" + (10000000..99999999).random()
            val deriveGroup = (2..9).random().toString() + "0" + (1..9).random()
            val derivePhone = "+966 5" + (0..9).random() + " " + (100..999).random() + " " + (1000..9999).random()
            val derivePolicy = "HAC-2026-" + (100..999).random()

            // Random coordinates scattered around Makkah
            val baseLat = 21.4225
            val baseLng = 39.8262
            // (Math.random() - 0.5) * 0.01 spans ±0.005 degrees around the base point, roughly
            // ±550 m in latitude.
            val randLat = baseLat + (Math.random() - 0.5) * 0.01
            val randLng = baseLng + (Math.random() - 0.5) * 0.01

            val generated = PilgrimProfile(
                id = newIdentifier,
                fullName = name,
                passportNo = passport,
                visaNo = staticSer,
                agencyId = fbId,
                agencyName = tourName,
                groupName = "1. Kafile",
                source = "EXCEL_IMPORT",
                makkahHotel = mHotel,
                makkahRoom = room,
                madinahHotel = mdHotel,
                madinahRoom = deriveGroup,
                phone = phone,
                saudiPhone = derivePhone,
                bloodType = blood,
                insurancePolicyNo = derivePolicy,
                status = "Kayıt Onaylandı",
                isApproved = true,
                latitude = randLat,
                longitude = randLng,
                batteryLevel = (40..100).random()
            )

            generatedPilgrims.add(generated)
            importCount++
        }

        // When nothing was imported, no state change, persistence or speech happens, and 0 is
        // returned.
        if (importCount > 0) {
            val currentAgencyId = currentAgency?.id ?: agencyId
            // The persisted total is computed from the agency snapshot taken before parsing. The
            // state update below adds importCount to whatever count the list holds at update time,
            // so the two can differ if agencies change meanwhile.
            val agencyNewTotalPilgrims = (currentAgency?.registeredPilgrimsCount ?: 0) + importCount

            _uiState.update { state ->
                val updatedAgenciesList = state.agencies.map { ag ->
                    if (ag.id == currentAgencyId) {
                        ag.copy(registeredPilgrimsCount = ag.registeredPilgrimsCount + importCount)
                    } else {
                        ag
                    }
                }
                state.copy(
                    pilgrimsList = generatedPilgrims + state.pilgrimsList,
                    agencies = updatedAgenciesList,
                    feedbackMessage = "Excel/CSV'den $importCount hacı kaydı başarıyla sisteme aktarıldı!"
                )
            }

            // The state is updated first, and saving runs afterwards in the background. The caller
            // gets the count before persistence finishes.
            viewModelScope.launch {
                persistBulkImport(
                    pilgrims = generatedPilgrims,
                    currentAgencyId = currentAgencyId,
                    agencyNewTotalPilgrims = agencyNewTotalPilgrims
                )
            }

            speakText("Excel listesinden $importCount hacı kaydı sisteme aktarıldı.")
        }

        return importCount
    }

}
