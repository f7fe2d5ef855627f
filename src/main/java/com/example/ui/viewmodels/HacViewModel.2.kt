package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Expense
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.HotelInfo
import com.example.data.models.PanicAlert
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.notifications.HacNotificationHelper
import com.example.ui.theme.AppThemeMode
import com.google.firebase.firestore.ListenerRegistration
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    private var isTtsReady = false

    private var tts: TextToSpeech? = null

    private var myProfileListener: ListenerRegistration? = null

    private var notesListener: ListenerRegistration? = null

    private var expensesListener: ListenerRegistration? = null

    private var logisticsListener: ListenerRegistration? = null

    private var familyMessagesListener: ListenerRegistration? = null

    private var pilgrimsListener: ListenerRegistration? = null

    private var agenciesListener: ListenerRegistration? = null

    private var invitationCodesListener: ListenerRegistration? = null

    private var announcementsListener: ListenerRegistration? = null

    private var panicAlertsListener: ListenerRegistration? = null

    private var walkieMessagesListener: ListenerRegistration? = null

    private var familyPortalListener: ListenerRegistration? = null

    /**
     * The viewModel parameter is not used; the state of this instance is the one updated.
     */
    private fun applyAuthenticatedList(viewModel: HacViewModel, list: List<Expense>) {
        _uiState.update { state ->
            state.copy(expenses = list)
        }
    }

    private fun applyAuthenticatedLogistics(
        viewModel: HacViewModel,
        flight: FlightInfo,
        hotel: HotelInfo,
        transfer: TransferInfo,
        visa: VisaInfo
    ) {
        _uiState.update { state ->
            state.copy(
                flight = flight,
                hotel = hotel,
                transfer = transfer,
                visa = visa
            )
        }
    }

    private fun applyAuthenticatedFamilyMessages(viewModel: HacViewModel, list: List<FamilyMessage>) {
        _uiState.update { state ->
            state.copy(familyMessages = list)
        }
    }

    private fun applyAuthenticatedFamilyData(viewModel: HacViewModel, data: FamilyPortalData) {
        _uiState.update { state ->
            state.copy(familyPortalData = data)
        }
    }

    /**
     * Each listener is removed and then set to null, so a second call does nothing and the
     * listeners can be attached again later.
     */
    private fun detachFirestoreListeners() {
        myProfileListener?.remove(); myProfileListener = null
        notesListener?.remove(); notesListener = null
        expensesListener?.remove(); expensesListener = null
        logisticsListener?.remove(); logisticsListener = null
        familyMessagesListener?.remove(); familyMessagesListener = null

        pilgrimsListener?.remove(); pilgrimsListener = null
        agenciesListener?.remove(); agenciesListener = null
        invitationCodesListener?.remove(); invitationCodesListener = null
        announcementsListener?.remove(); announcementsListener = null
        panicAlertsListener?.remove(); panicAlertsListener = null
        walkieMessagesListener?.remove(); walkieMessagesListener = null
        familyPortalListener?.remove(); familyPortalListener = null
    }
    
    // Logistics Block Actions

    fun saveLogistics(flight: FlightInfo, hotel: HotelInfo, transfer: TransferInfo, visa: VisaInfo) {
        // Without a signed-in user and an agency id nothing is changed, neither the screen state
        // nor the stored block.
        val currentUser = _uiState.value.currentUser ?: return
        val agencyId = currentUser.agencyId ?: return
        // The screen state is updated at once; the save runs afterwards in the background and does
        // not roll this change back.
        _uiState.update { state ->
            state.copy(
                flight = flight,
                hotel = hotel,
                transfer = transfer,
                visa = visa
            )
        }
        viewModelScope.launch {
            saveLogisticsBlock(agencyId, flight, hotel, transfer, visa)
        }
    }
    
    // TTS & Accessibility

    private fun initTts() {
        try {
            tts = TextToSpeech(getApplication(), this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The Turkish voice is tried first. If its data is missing or the language is not
            // supported, the device locale is used.
            val result = tts?.setLanguage(Locale("tr", "TR"))
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Default fallback
                tts?.setLanguage(Locale.getDefault())
            }
            // This is set on any successful start, even if the fallback locale was never checked.
            // When the status is not SUCCESS the flag stays false and speakText does nothing.
            isTtsReady = true
        }
    }

    fun speakText(text: String) {
        // When muted, no speech starts and a phrase that is already playing keeps going.
        if (_uiState.value.isMuted) return
        if (!isTtsReady || tts == null) return
        
        // Stopping first clears isTtsSpeaking, so the flag is set again for the new phrase on the
        // next line.
        stopSpeech() // Stop any ongoing speech
        
        _uiState.update { it.copy(isTtsSpeaking = true) }
        
        // QUEUE_FLUSH drops anything still queued, so only the latest phrase is spoken.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "HacTTS")
    }

    fun stopSpeech() {
        tts?.stop()
        _uiState.update { it.copy(isTtsSpeaking = false) }
    }

    // General Actions

    fun selectTab(tab: AppNavTab) {
        // Speech from the previous tab is cut off, and changing tab always closes the hub menu.
        stopSpeech()
        _uiState.update { it.copy(activeTab = tab, isHubMenuOpen = false) }
    }

    fun toggleHubMenu(open: Boolean) {
        _uiState.update { it.copy(isHubMenuOpen = open) }
    }

    fun setTheme(themeMode: AppThemeMode) {
        _uiState.update { it.copy(themeMode = themeMode) }
    }

    fun toggleUltraBatterySaver() {
        _uiState.update { state ->
            val newSaverMode = !state.isUltraBatterySaverEnabled
            // Turning the saver on forces the AMOLED black theme. Turning it off keeps whatever
            // theme is current, so the black theme stays until it is changed by hand.
            val newTheme = if (newSaverMode) AppThemeMode.AMOLED_BLACK else state.themeMode
            state.copy(
                isUltraBatterySaverEnabled = newSaverMode,
                themeMode = newTheme,
                notificationMessage = if (newSaverMode) {
                    "Ultra Pil Tasarrufu Modu Aktif: Ekran ve GPS optimize edildi."
                } else {
                    "Standart Güç Modu Aktif."
                }
            )
        }
    }

    // Panic Block implementation

    fun triggerPanic() {
        // Vibrate immediately
        vibratePhone(600)
        
        // Values are read once here, so the local alert and the notification describe the profile
        // and battery at the moment of the press, even if state changes afterwards.
        val state = _uiState.value
        val profile = state.profile
        
        // Add the alert to the local state first so it shows at once
        val localAlert = PanicAlert(
            id = "panic_${System.currentTimeMillis()}",
            pilgrimId = profile.uid,
            pilgrimName = profile.fullName,
            emergencyPhone = profile.emergencyPhone,
            saudiPhone = profile.saudiPhone,
            passportNo = profile.passportNo,
            agencyId = profile.agencyId,
            agencyName = profile.agencyName,
            groupName = profile.groupName,
            hotelMakkah = "${profile.hotelMakkah} (Oda: ${profile.roomMakkah})",
            bloodType = profile.bloodType,
            lastLocation = "Mescid-i Haram / Kâbe Meydanı",
            lastLat = profile.currentLat,
            lastLng = profile.currentLng,
            batteryLevelAtPanic = state.batteryPercent,
            timeAgo = "Şimdi (Canlı Alarm)",
            isResolved = false
        )
        
        // The new alert is put at the head of the list, newest first, and the UI shows it before
        // the background save in triggerPanicBlock has finished.
        _uiState.update { state ->
            state.copy(
                isPanicActive = true,
                isPanicResolved = false,
                panicAlerts = listOf(localAlert) + state.panicAlerts
            )
        }
        
        viewModelScope.launch {
            triggerPanicBlock(profile, localAlert)
        }

        // Show the SOS notification; falls back to the emergency phone when no Saudi phone is set
        HacNotificationHelper.showPanicSosNotification(
            context = getApplication<Application>().applicationContext,
            pilgrimName = profile.fullName,
            location = "Mescid-i Haram (Canlı Koordinat)",
            emergencyPhone = profile.saudiPhone.ifBlank { profile.emergencyPhone }
        )
        
        // Nothing is spoken when muted or before the speech engine is ready; the alert and the
        // notification are still sent.
        speakText("Acil durum alarmı kafile başkanına, acente adminine ve süper admine canlı konumunuzla iletildi.")
    }

    fun resolvePanic() {
        // The ids are collected before the update below marks every alert resolved; read
        // afterwards, the list of open ids would always be empty.
        val openAlertIds = _uiState.value.panicAlerts
            .filter { !it.isResolved }
            .map { it.id }
        
        // Every alert in the list is marked resolved locally, while only the ids that were open
        // beforehand are passed on to resolvePanicBlock.
        _uiState.update { state ->
            val resolvedAlerts = state.panicAlerts.map { it.copy(isResolved = true) }
            state.copy(
                isPanicActive = false,
                isPanicResolved = true,
                panicAlerts = resolvedAlerts
            )
        }
        viewModelScope.launch {
            resolvePanicBlock(openAlertIds)
        }
        speakText("Acil durum sonlandırıldı.")
    }

    fun resolveSpecificPanicAlert(alertId: String) {
        // An id that matches no alert leaves the list unchanged, but the message is still shown
        // and the background call is still made.
        _uiState.update { state ->
            val updatedAlerts = state.panicAlerts.map { alert ->
                if (alert.id == alertId) alert.copy(isResolved = true) else alert
            }
            state.copy(
                panicAlerts = updatedAlerts,
                notificationMessage = "Acil durum çağrısı çözüldü olarak işaretlendi."
            )
        }
        viewModelScope.launch {
            resolveSpecificPanicAlertBlock(alertId)
        }
    }

}
