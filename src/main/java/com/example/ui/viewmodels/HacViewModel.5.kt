package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Announcement
import com.example.data.models.InvitationCode
import com.example.data.models.PilgrimProfile
import com.example.data.notifications.HacNotificationHelper
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part 5 of 8 of the HacViewModel class. This part holds the
// invitation code, pilgrim and announcement actions that update the UI state.
// Members used here but declared in other parts:
//   val _uiState: MutableStateFlow<HacUiState>
//   fun speakText(text: String)
//   fun vibratePhone(milliseconds: Long)
class HacViewModel(application: Application) : AndroidViewModel(application), 
    TextToSpeech.OnInitListener {

    fun toggleInvitationCode(code: String) {
        // Holds the new active state of the matched code for the background update
        var targetActive = true
        _uiState.update { state ->
            val updated = state.invitationCodes.map { 
                if (it.code == code) {
                    targetActive = !it.isActive
                    it.copy(isActive = targetActive)
                } else {
                    it
                }
            }
            state.copy(invitationCodes = updated)
        }
        viewModelScope.launch {
            db.collection("invitation_codes")
                .document(code)
                .update("isActive", targetActive)
        }
    }

    fun deleteInvitationCode(code: String) {
        _uiState.update { state ->
            state.copy(invitationCodes = state.invitationCodes.filter { it.code != code })
        }
        viewModelScope.launch {
            db.collection("invitation_codes").document(code).delete()
        }
    }

    // Redeem a code to sign up a new Pilgrim
    fun redeemInvitationCode(
        inputCode: String, 
        fullName: String, 
        passportNo: String,
        saudiVisaNo: String,
        phone: String,
        bloodType: String,
        roomMakkah: String,
        roomMadinah: String
    ): Boolean {
        val trimmedCode = inputCode.trim().uppercase()
        val codeObj = _uiState.value.invitationCodes.find { 
            it.code == trimmedCode && it.isActive 
        }

        if (codeObj == null) {
            _uiState.update { it.copy(errorMessage = "Geçersiz veya süresi dolmuş davet kodu!") }
            speakText("Girdiğiniz davet kodu bulunamadı. Lütfen acentenizden aldığınız kodu kontrol ediniz.")
            return false
        }

        if (codeObj.usedCount >= codeObj.maxUses) {
            _uiState.update { it.copy(errorMessage = "Bu davet kodunun kontenjanı dolmuştur!") }
            speakText("Bu davet kodunun kontenjanı dolmuştur.")
            return false
        }

        // Random custom Hajji ID assignment
        val customHajjiId = "HAC-2026-${(100..999).random()}"
        
        val newProfile = _uiState.value.profile.copy(
            fullName = if (fullName.isBlank()) _uiState.value.profile.fullName else fullName,
            passportNo = if (passportNo.isBlank()) _uiState.value.profile.passportNo else passportNo,
            saudiVisaNo = if (saudiVisaNo.isBlank()) _uiState.value.profile.saudiVisaNo else saudiVisaNo,
            agencyId = codeObj.agencyId,
            agencyName = codeObj.agencyName,
            groupName = codeObj.groupName,
            invitationCode = codeObj.code,
            makkahHotel = codeObj.hotelMakkah,
            makkahRoom = roomMakkah.ifBlank { "1408" },
            madinahHotel = codeObj.hotelMadinah,
            madinahRoom = roomMadinah.ifBlank { "602" },
            emergencyPhone = phone.ifBlank { _uiState.value.profile.emergencyPhone },
            isRegistered = true,
            bloodType = bloodType.ifBlank { _uiState.value.profile.bloodType },
            hajjiId = customHajjiId,
        )

        _uiState.update { state ->
            val updatedCodes = state.invitationCodes.map { 
                if (it.code == trimmedCode) {
                    it.copy(usedCount = it.usedCount + 1)
                } else {
                    it
                }
            }
            
            // Increment registered pilgrims for this agency dynamically
            val updatedAgencies = state.agencies.map { ag ->
                if (ag.id == codeObj.agencyId) {
                    ag.copy(registeredPilgrimsCount = ag.registeredPilgrimsCount + 1)
                } else {
                    ag
                }
            }

            state.copy(
                invitationCodes = updatedCodes,
                agencies = updatedAgencies,
                profile = newProfile,
                pilgrimsList = listOf(newProfile) + state.pilgrimsList.filter { it.uid != newProfile.uid },
                errorMessage = "Kayıt Başarılı! ${codeObj.agencyName} kafilesine hoş geldiniz."
            )
        }

        vibratePhone(150)
        speakText("Tebrikler. ${codeObj.agencyName} kafilesine kaydınız tamamlandı.")
        return true
    }

    // SuperAdmin direct addition of Pilgrim
    fun addPilgrimDirect(
        agencyId: String,
        fullName: String,
        passportNo: String,
        phone: String,
        roomMakkah: String,
        bloodType: String
    ) {
        val targetAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val uid = "pilgrim_" + System.currentTimeMillis()
        
        val generatedPassport = if (passportNo.isBlank()) "U" + (10000000..99999999).random() else passportNo
        val generatedIqama = "98" + (10000000..99999999).random()

        val newPilgrim = PilgrimProfile(
            uid = uid,
            fullName = fullName,
            passportNo = generatedPassport,
            saudiVisaNo = generatedIqama,
            agencyId = targetAgency?.id ?: agencyId,
            agencyName = targetAgency?.name ?: "Bereket Turizm",
            groupName = "1. Kafile",
            invitationCode = "DIRECT_ADMIN",
            makkahHotel = targetAgency?.makkahHotel ?: "Swissôtel Makkah",
            makkahRoom = roomMakkah.ifBlank { "100" },
            madinahHotel = targetAgency?.madinahHotel ?: "Dar Al Taqwa Hotel",
            madinahRoom = "200",
            emergencyPhone = phone,
            bloodType = bloodType.ifBlank { "0 Rh+" },
            hajjiId = "HAC-2026-${(100..999).random()}",
            detailedLocationStatus = "Otele Giriş Yaptı",
            isLiveTrackingEnabled = true
        )

        _uiState.update { state ->
            val updatedAgencies = state.agencies.map { ag ->
                if (ag.id == newPilgrim.agencyId) {
                    ag.copy(registeredPilgrimsCount = ag.registeredPilgrimsCount + 1)
                } else {
                    ag
                }
            }
            state.copy(
                agencies = updatedAgencies,
                pilgrimsList = listOf(newPilgrim) + state.pilgrimsList,
                errorMessage = "$fullName kafile listesine eklendi."
            )
        }
        viewModelScope.launch {
            val data = mapOf(
                "uid" to newPilgrim.uid,
                "fullName" to newPilgrim.fullName,
                "phone" to newPilgrim.phone,
                "agencyId" to newPilgrim.agencyId,
                "agencyName" to newPilgrim.agencyName,
                "invitationCode" to newPilgrim.invitationCode,
                "makkahHotel" to newPilgrim.makkahHotel,
                "makkahRoom" to newPilgrim.makkahRoom,
                "madinahHotel" to newPilgrim.madinahHotel,
                "madinahRoom" to newPilgrim.madinahRoom,
                "emergencyPhone" to newPilgrim.emergencyPhone,
                "detailedLocationStatus" to newPilgrim.detailedLocationStatus,
                "passportNo" to newPilgrim.passportNo,
                "saudiVisaNo" to newPilgrim.saudiVisaNo,
                "bloodType" to newPilgrim.bloodType,
                "hajjiId" to newPilgrim.hajjiId,
                "isUmmrahPerformed" to newPilgrim.isUmmrahPerformed,
                "isWukufInitiated" to newPilgrim.isWukufInitiated,
                "isLiveTrackingEnabled" to newPilgrim.isLiveTrackingEnabled,
                "disabledMapAgreement" to newPilgrim.disabledMapAgreement,
                "latitude" to newPilgrim.latitude,
                "longitude" to newPilgrim.longitude,
                "heartRate" to newPilgrim.heartRate,
            )
            db.collection("pilgrims").document(newPilgrim.uid).set(data)
            if (targetAgency != null) {
                val updatedAgency = targetAgency.copy(registeredPilgrimsCount = targetAgency.registeredPilgrimsCount + 1)
                db.collection("agencies").document(updatedAgency.id).set(updatedAgency)
            }
        }
    }

    fun removePilgrim(uid: String) {
        _uiState.update { state ->
            state.copy(pilgrimsList = state.pilgrimsList.filter { it.uid != uid })
        }
        viewModelScope.launch {
            db.collection("pilgrims").document(uid).delete()
        }
    }

    // Publish a new announcement
    fun addAnnouncement(title: String, content: String, type: String) {
        val newAnn = Announcement(
            id = "ann_" + System.currentTimeMillis(),
            title = title,
            content = content,
            type = type,
            postedBy = if (_uiState.value.userRole == "super_admin") "Süper Admin" else "Kafile Yönetimi",
            date = "Az önce"
        )
        _uiState.update { state ->
            state.copy(announcements = listOf(newAnn) + state.announcements)
        }
        val pilgrimAgencyId = _uiState.value.currentUser?.agencyId ?: _uiState.value.selectedAgencyId
        viewModelScope.launch {
            val annData = mapOf(
                "id" to newAnn.id,
                "title" to newAnn.title,
                "content" to newAnn.content,
                "type" to newAnn.type,
                "postedBy" to newAnn.postedBy,
                "date" to newAnn.date,
                "isReadByPilgrim" to newAnn.isReadByPilgrim,
                "targetAgencyId" to pilgrimAgencyId
            )
            db.collection("announcements").document(newAnn.id).set(annData)
        }
        // Show a notification and announce the new announcement by voice
        HacNotificationHelper.showAnnouncementNotification(getApplication<Application>().applicationContext, title, content)
        speakText("Yeni duyuru yayınlandı: $title")
    }

    fun deleteAnnouncement(id: String) {
        _uiState.update { state ->
            state.copy(announcements = state.announcements.filter { it.id != id })
        }
        viewModelScope.launch {
            db.collection("announcements").document(id).delete()
        }
    }

}
