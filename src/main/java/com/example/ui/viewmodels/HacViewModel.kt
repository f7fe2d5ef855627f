/*
 * Holds every piece of screen state for the pilgrimage app in a single MutableStateFlow of
 * HacUiState. Each public action first changes that state with update, so the UI reacts at once.
 * Where data is shared, the action then hands the same values to a helper launched in
 * viewModelScope. onAuthenticated takes a signed-in AppUser, removes any earlier Firestore
 * listeners and attaches a new set chosen by role; each listener callback writes its slice back
 * into the state. Text-to-speech, a voice recorder and player, vibration, prayer alarms and a
 * one-second countdown hang off the same object, and onCleared releases all of them.
 */
package com.example.ui.viewmodels

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.Agency
import com.example.data.models.AiChatMessage
import com.example.data.models.Announcement
import com.example.data.models.AppUser
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.FamilyPortalData
import com.example.data.models.FlightInfo
import com.example.data.models.GuideStep
import com.example.data.models.HolySite
import com.example.data.models.HotelInfo
import com.example.data.models.InvitationCode
import com.example.data.models.NoteItem
import com.example.data.models.PanicAlert
import com.example.data.models.PilgrimProfile
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.data.network.MuhabbetChatService
import com.example.data.network.PrayerTimesService
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.FirebaseRepository
import com.example.data.repository.HacRepository
import com.example.ui.theme.AppThemeMode
import com.example.ui.viewmodels.addExpenseBlock as syncAddExpense
import com.example.ui.viewmodels.addNoteBlock as syncAddNote
import com.example.ui.viewmodels.bulkImportPilgrimsBlock as persistBulkImport
import com.example.ui.viewmodels.createAgencyBlock as createAgencyRequest
import com.example.ui.viewmodels.deleteExpenseBlock as syncDeleteExpense
import com.example.ui.viewmodels.deleteNote as syncDeleteNote
import com.example.ui.viewmodels.generateInvitationCode as generateInvitationCodeRequest
import com.example.ui.viewmodels.persistFamilyPortalData as syncFamilyPortalData
import com.example.ui.viewmodels.registerUserWithInvitation as submitInvitationRegistration
import com.example.ui.viewmodels.removePilgrim as removePilgrimBlock
import com.example.ui.viewmodels.resolvePanic as resolvePanicBlock
import com.example.ui.viewmodels.resolveSpecificPanicAlert as resolveSpecificPanicAlertBlock
import com.example.ui.viewmodels.resumeSessionIfSignedIn as resumeSession
import com.example.ui.viewmodels.saveLogistics as saveLogisticsBlock
import com.example.ui.viewmodels.sendAiPrompt as sendAiPromptRequest
import com.example.ui.viewmodels.sendFamilyMessage as syncFamilyMessage
import com.example.ui.viewmodels.setAgencyVideoCallWindow as setAgencyVideoCallWindowRequest
import com.example.ui.viewmodels.signInWithEmail as loginWithEmailAttempt
import com.example.ui.viewmodels.startFamilyVideoCall as syncFamilyVideoCall
import com.example.ui.viewmodels.stopWalkieRecordingAndSend as sendWalkieRecording
import com.example.ui.viewmodels.toggleAgencyAi as toggleAgencyAiRequest
import com.example.ui.viewmodels.toggleAgencyStatus as toggleAgencyStatusRequest
import com.example.ui.viewmodels.toggleAgencyVideoCall as toggleAgencyVideoCallRequest
import com.example.ui.viewmodels.toggleAgencyWalkie as toggleAgencyWalkieRequest
import com.example.ui.viewmodels.toggleInvitationCode as toggleInvitationCodeBlock
import com.example.ui.viewmodels.triggerPanic as triggerPanicBlock
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import java.security.SecureRandom
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Also acts as the TextToSpeech init listener: the engine built in initTts reports back through
 * onInit on this same instance, which is what makes speech usable.
 */
class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    /**
     * Internal so that the helper functions called below can write the same state; every change in
     * this class goes through update, which re-runs its lambda until the compare-and-set succeeds.
     */
    internal val _uiState = MutableStateFlow(HacUiState())
    val uiState: StateFlow<HacUiState> = _uiState.asStateFlow()

    /**
     * Stays null if the engine constructor throws in initTts; speakText and stopSpeech both
     * tolerate that through safe calls.
     */
    private var tts: TextToSpeech? = null
    /**
     * Turns true only in onInit after a SUCCESS status; speakText checks it so calls made before
     * the engine is ready are dropped silently instead of queued.
     */
    private var isTtsReady = false

    // Voice Recorder state helpers
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Set together with mediaRecorder only after recording has really started, and cleared before
     * stopping, so a non-null value always means a take is in progress.
     */
    private var recordingFile: File? = null
    /**
     * Wall-clock start of the current take, read once in stopWalkieRecordingAndSend to work out
     * the message length in whole seconds.
     */
    private var recordingStartedAt: Long = 0L
    /**
     * At most one player is held; playWalkieAudio releases the previous one before creating the
     * next, and its listeners clear this field only if it still points to their own player.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Countdown ticker job and active Firebase listeners
    private var timerJob: Job? = null

    /**
     * Each registration is kept so detachFirestoreListeners can remove it; all of them are null
     * while signed out and are reassigned by onAuthenticated right after the old set is removed.
     */
    private var myProfileListener: ListenerRegistration? = null
    private var notesListener: ListenerRegistration? = null
    private var expensesListener: ListenerRegistration? = null
    private var walkieMessagesListener: ListenerRegistration? = null
    private var announcementsListener: ListenerRegistration? = null
    private var agenciesListener: ListenerRegistration? = null
    private var pilgrimsListener: ListenerRegistration? = null
    private var familyPortalListener: ListenerRegistration? = null
    private var panicAlertsListener: ListenerRegistration? = null
    private var familyMessagesListener: ListenerRegistration? = null
    private var invitationCodesListener: ListenerRegistration? = null
    private var logisticsListener: ListenerRegistration? = null

    /**
     * The order matters: notification channels exist before any notification is posted, and
     * loadStaticContent sets prayerTimes wholesale before the ticker and the network refresh start
     * copying only some of its fields.
     */
    init {
        // Initialize Notification Channels
        HacNotificationHelper.initChannels(application.applicationContext)

        // Load static content
        loadStaticContent()

        // Initialize Android Text-To-Speech Engine
        initTts()

        // Start continuous timer ticks
        startCountdownTicker()

        // Check current user session
        resumeSessionIfSignedIn()

        // Fetch today's real prayer times; keep the current data when none are available
        refreshRealPrayerTimes()
    }

    /**
     * Replaces only the six time strings inside prayerTimes, so isAlarmActive and the ticker's
     * remainingTime survive the copy.
     */
    private fun refreshRealPrayerTimes() {
        viewModelScope.launch {
            // A null result ends the coroutine and leaves the initial prayer times from
            // loadStaticContent in place.
            val times = PrayerTimesService.fetchTodayTimings() ?: return@launch
            _uiState.update { current ->
                current.copy(prayerTimes = current.prayerTimes.copy(
                    imsak = times.imsak,
                    gunes = times.gunes,
                    ogle = times.ogle,
                    ikindi = times.ikindi,
                    aksam = times.aksam,
                    yatsi = times.yatsi
                ))
            }
            // If the user already scheduled alarms, reschedule with the fresh times
            if (_uiState.value.prayerTimes.isAlarmActive) {
                // Reads _uiState.value after the update, so the scheduler gets the freshly fetched
                // times rather than the old ones.
                PrayerAlarmScheduler.scheduleAll(getApplication<Application>().applicationContext, _uiState.value.prayerTimes)
            }
        }
    }

    /**
     * With no current uid nothing happens and the state keeps its signed-out defaults.
     */
    private fun resumeSessionIfSignedIn() {
        val uid = FirebaseRepository.currentUid
        if (uid != null) {
            // isAuthLoading is raised before the coroutine starts, so the UI shows loading
            // instead of the signed-out screen while the user document is fetched.
            _uiState.update { it.copy(isAuthLoading = true) }
            // Only a thrown exception clears isAuthLoading here; on the normal path the flag stays
            // as resumeSession leaves it.
            viewModelScope.launch {
                try {
                    resumeSession(uid)
                } catch (e: Exception) {
                    // Lowering the flag lets the UI fall back to the signed-out screen when the
                    // resume fails.
                    _uiState.update { it.copy(isAuthLoading = false) }
                }
            }
        }
    }

    /**
     * Fills the state with content that needs no network: repository data and a single welcome
     * chat message.
     */
    private fun loadStaticContent() {
        // The welcome message carries suggestion chips; resetAiChat empties the whole list, so it
        // is not shown again after a reset.
        val initialAiMessages = listOf(
            AiChatMessage(
                id = "ai_welcome",
                text = "Esselâmü Aleyküm Muhterem Hacım! Ben Mürşid AI, Hac ve Umre fıkhı ve mekanlar danışmanınızım.\n\nİhram yasakları, tavaf duaları, sa'y şavtları veya ziyaret yerleri hakkında merak ettiğiniz her şeyi bana sorabilirsiniz.",
                isUser = false,
                timestamp = "Az önce",
                suggestions = listOf(
                    "İhram yasakları ve cezaları nelerdir?",
                    "Tavafta okunacak dualar nelerdir?",
                    "Kâbe'de kaybolursam ne yapmalıyım?",
                    "Arafat vakfesi nasıl yapılır?"
                )
            )
        )

        // holySites and guide steps are fetched twice; selectedHolySite and selectedGuideStep start
        // at the first entry, or null when the list is empty.
        _uiState.update { it.copy(
            prayerTimes = HacRepository.getInitialPrayerTimes(),
            holySites = HacRepository.getHolySites(),
            selectedHolySite = HacRepository.getHolySites().firstOrNull(),
            guideSteps = HacRepository.getGuideSteps(),
            selectedGuideStep = HacRepository.getGuideSteps().firstOrNull(),
            tasbihItems = HacRepository.getInitialTasbihItems(),
            aiChatMessages = initialAiMessages
        ) }
    }

    // ==========================================
    //  AUTHENTICATION & SYNC WORKFLOW
    // ==========================================
    internal fun onAuthenticated(user: AppUser) {
        // Clear listeners from old user if any
        detachFirestoreListeners()

        // userRole and selectedAgencyId start as copies of the user's role and agency id;
        // setUserRole and selectAgency can change them later without touching currentUser.
        _uiState.update {
            it.copy(
                isLoggedIn = true,
                isAuthLoading = false,
                currentUser = user,
                userRole = user.role,
                selectedAgencyId = user.agencyId
            )
        }

        // Only these two exact role strings count as admin; any other value, including an unknown
        // one, gets the pilgrim listeners further down.
        val isAdminOrAgency = user.role == "super_admin" || user.role == "agency_admin"
        // Super admins see every agency, everyone else only their own
        val queryAgencyId = if (user.role == "super_admin") null else user.agencyId

        // Listen to global Agencies list
        agenciesListener = FirebaseRepository.listenAgencies { agencies ->
            _uiState.update { it.copy(agencies = agencies) }
        }

        // Listen to Announcements of the user's agency
        announcementsListener = FirebaseRepository.listenAnnouncements(user.agencyId) { announcements ->
            _uiState.update { it.copy(announcements = announcements) }
        }

        // Listen to Panic Alerts
        panicAlertsListener = FirebaseRepository.listenPanicAlerts(user.agencyId, { e ->
            _uiState.update { it.copy(feedbackMessage = "Acil durum çağrıları alınamadı: ${e.message}") }
        }) { alerts ->
            _uiState.update { current ->
                // Panic stays active only while this user's own alert is still unresolved
                current.copy(
                    panicAlerts = alerts,
                    isPanicActive = current.isPanicActive && alerts.any { !it.isResolved && it.pilgrimUid == user.uid }
                )
            }
        }

        // Listen to the walkie-talkie messages of the user's agency
        if (user.agencyId.isNotBlank()) {
            // Attached only for a non-blank agency id; otherwise the field stays null from the
            // detach above and walkieMessages keeps whatever it already held.
            walkieMessagesListener = FirebaseRepository.listenWalkieMessages(user.agencyId) { msgs ->
                val formattedMessages = msgs.map { msg ->
                    msg.copy(isMine = msg.senderId == user.uid)
                }
                // isMine is worked out here from the sender id rather than trusted from the
                // stored message, so the same message shows as mine only on its sender's device.
                _uiState.update { it.copy(walkieMessages = formattedMessages) }
            }
        }

        // Fetch associated role profiles
        if (isAdminOrAgency) {
            // Super Admin & Agency Admin views: pilgrims and invite codes
            pilgrimsListener = FirebaseRepository.listenPilgrims(queryAgencyId) { pilgrims ->
                _uiState.update { it.copy(pilgrimsList = pilgrims) }
            }
            // queryAgencyId is null for a super admin, so both the pilgrim and invitation-code
            // queries are called without an agency filter for that role.
            invitationCodesListener = FirebaseRepository.listenInvitationCodes(queryAgencyId) { codes ->
                _uiState.update { it.copy(invitationCodes = codes) }
            }
        } else {
            // Pilgrim view: listen to the user's own profile
            myProfileListener = FirebaseRepository.listenMyPilgrimProfile(user.uid) { profile ->
                if (profile != null) {
                    // A null profile is ignored, so the previous profile stays in state rather
                    // than being cleared.
                    _uiState.update { it.copy(profile = profile) }
                }
            }
        }

        // Notes and expenses are keyed by the user's uid and are attached for every role.
        notesListener = FirebaseRepository.listenNotes(user.uid) { notes ->
            _uiState.update { it.copy(notes = notes) }
        }

        expensesListener = FirebaseRepository.listenExpenses(user.uid) { expenses ->
            _uiState.update { it.copy(expenses = expenses) }
        }

        if (user.agencyId.isNotBlank()) {
            // The callback hands over flight, hotel, transfer and visa in that order; all four are
            // written in one update, so the UI never shows a mix of old and new logistics.
            logisticsListener = FirebaseRepository.listenLogistics(user.agencyId) { flight, hotel, transfer, visa ->
                _uiState.update { 
                    it.copy(
                        visaInfo = visa,
                        flightInfo = flight,
                        hotelInfo = hotel,
                        transferInfo = transfer
                    )
                }
            }
        }

        // Family messages, the family portal and the maxim feed are attached only for non-admin
        // users.
        if (!isAdminOrAgency) {
            // Listen to family messages and family portal data
            familyMessagesListener = FirebaseRepository.listenFamilyMessages(user.uid) { messages ->
                _uiState.update { it.copy(familyMessages = messages) }
            }

            familyPortalListener = FirebaseRepository.listenFamilyPortalData(user.uid) { familyData ->
                _uiState.update { it.copy(familyPortalData = familyData) }
            }

            viewModelScope.launch {
                // Runs in its own coroutine, apart from the maxim collection below, and receives
                // this view model as well as the user.
                ensureFamilyToken(user, this@HacViewModel)
            }

            // collect keeps this coroutine alive for as long as the flow emits, each value
            // replacing akdahDailyMaxime.
            viewModelScope.launch {
                try {
                    // Collecting runs inside this try, so an exception thrown by the flow is
                    // caught here and leaves the maxim as it was.
                    MuhabbetChatService.getAkdahDailyMaxime().collect { maxime ->
                        _uiState.update { it.copy(akdahDailyMaxime = maxime) }
                    }
                } catch (e: Exception) {}
            }
        }
    }

    /**
     * Replaces the expense list in this instance's state; the viewModel parameter is not read.
     */
    private fun applyAuthenticatedList(viewModel: HacViewModel, list: List<ExpenseItem>) {
        _uiState.update { state ->
            state.copy(expenses = list)
        }
    }

    /**
     * Writes all four logistics values in one update; the viewModel parameter is not read.
     */
    private fun applyAuthenticatedLogistics(
        viewModel: HacViewModel,
        flight: FlightInfo,
        hotel: HotelInfo,
        transfer: TransferInfo,
        visa: VisaInfo
    ) {
        _uiState.update { state ->
            state.copy(
                flightInfo = flight,
                hotelInfo = hotel,
                transferInfo = transfer,
                visaInfo = visa
            )
        }
    }

    /**
     * Replaces familyMessages wholesale; the viewModel parameter is not read.
     */
    private fun applyAuthenticatedFamilyMessages(viewModel: HacViewModel, list: List<FamilyMessage>) {
        _uiState.update { state ->
            state.copy(familyMessages = list)
        }
    }

    /**
     * Replaces familyPortalData wholesale; the viewModel parameter is not read.
     */
    private fun applyAuthenticatedFamilyData(viewModel: HacViewModel, data: FamilyPortalData) {
        _uiState.update { state ->
            state.copy(familyPortalData = data)
        }
    }

    /**
     * Removes every registration and nulls its field, so a second call finds all fields null and
     * does nothing. State already loaded from the listeners is not cleared here.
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
        // Returns without touching state when nobody is signed in.
        val currentUser = _uiState.value.currentUser ?: return
        // Also returns when the signed-in user has no agency id, because logistics are stored per
        // agency.
        val agencyId = currentUser.agencyId ?: return
        _uiState.update { state ->
            state.copy(
                flightInfo = flight,
                hotelInfo = hotel,
                transferInfo = transfer,
                visaInfo = visa
            )
        }
        // The local state was updated first, so the screen shows the new logistics even while the
        // save is still running.
        viewModelScope.launch {
            saveLogisticsBlock(agencyId, flight, hotel, transfer, visa)
        }
    }
    
    // TTS & Accessibility

    private fun initTts() {
        // If the constructor throws, tts stays null and isTtsReady stays false, so the app simply
        // runs without speech.
        try {
            tts = TextToSpeech(getApplication(), this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Any status other than SUCCESS leaves isTtsReady false, which keeps speakText a no-op for the
     * rest of this view model's life.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Tries Turkish (tr-TR) first.
            val result = tts?.setLanguage(Locale("tr", "TR"))
            // These two results mean the Turkish voice cannot be used, so the device default
            // locale is tried instead.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                // Default fallback
                tts?.setLanguage(Locale.getDefault())
            }
            // Set even when the fallback language is used, so speech goes ahead in whatever
            // language the engine ended up with.
            isTtsReady = true
        }
    }

    /**
     * Every spoken confirmation in this class comes through here, so muting or a missing engine
     * silences them all at once.
     */
    fun speakText(text: String) {
        // Checked first, so a muted app never stops or replaces speech that is already playing.
        if (_uiState.value.isMuted) return
        if (!isTtsReady || tts == null) return
        
        // Stopping first clears isSpeakingTTS, so the flag is set again for the new phrase on the
        // next line.
        stopSpeech() // Stop any ongoing speech
        
        _uiState.update { it.copy(isSpeakingTTS = true) }
        
        // QUEUE_FLUSH drops anything still queued; each call uses the same utterance id.
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "HacTTS")
    }

    /**
     * Also called from speakText, selectTab and toggleMute, so the flag is reset on each of those
     * paths.
     */
    fun stopSpeech() {
        tts?.stop()
        _uiState.update { it.copy(isSpeakingTTS = false) }
    }

    // General Actions

    fun selectTab(tab: AppNavTab) {
        // Speech is stopped on tab change so a long reading does not continue over another screen.
        stopSpeech()
        // Switching tabs also closes the hub menu in the same update.
        _uiState.update { it.copy(activeTab = tab, isHubMenuOpen = false) }
    }

    fun toggleHubMenu(open: Boolean) {
        _uiState.update { it.copy(isHubMenuOpen = open) }
    }

    fun setTheme(themeMode: AppThemeMode) {
        _uiState.update { it.copy(themeMode = themeMode) }
    }

    /**
     * All fields are derived from the same state snapshot inside one update, so rapid toggles
     * cannot mix an old theme with a new mode.
     */
    fun toggleUltraBatterySaver() {
        _uiState.update { state ->
            val newSaverMode = !state.isUltraBatterySaverEnabled
            // Turning the saver on forces AMOLED_BLACK; turning it off keeps the current theme, so
            // the screen stays on AMOLED_BLACK until setTheme is called.
            val newTheme = if (newSaverMode) AppThemeMode.AMOLED_BLACK else state.themeMode
            state.copy(
                isUltraBatterySaverEnabled = newSaverMode,
                themeMode = newTheme,
                feedbackMessage = if (newSaverMode) {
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
        
        // A single snapshot is read, so the alert is built from the profile and battery level as
        // they were at the moment of the press.
        val state = _uiState.value
        // The profile is used as it stands; no check for a signed-in user is made before raising
        // the alert.
        val profile = state.profile
        
        // Add the alert to the local state first so it shows at once
        val localAlert = PanicAlert(
            id = "panic_${System.currentTimeMillis()}",
            pilgrimUid = profile.uid,
            pilgrimName = profile.fullName,
            pilgrimPhone = profile.emergencyPhone,
            saudiPhone = profile.saudiPhone,
            passportNo = profile.passportNo,
            agencyId = profile.agencyId,
            agencyName = profile.agencyName,
            groupName = profile.groupName,
            roomInfo = "${profile.hotelMakkah} (Oda: ${profile.roomMakkah})",
            bloodType = profile.bloodType,
            locationName = "Mescid-i Haram / Kâbe Meydanı",
            lat = profile.currentLat,
            lng = profile.currentLng,
            batteryPercent = state.batteryPercent,
            timestampText = "Şimdi (Canlı Alarm)",
            isResolved = false
        )
        
        // The new alert is put in front of the existing ones; the panic listener later replaces
        // this list with the stored alerts.
        _uiState.update { state ->
            state.copy(
                isPanicActive = true,
                panicResolved = false,
                panicAlerts = listOf(localAlert) + state.panicAlerts
            )
        }
        
        // The same alert object that is shown locally is handed to the helper together with the
        // profile.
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
        
        // Spoken last, after the state change and the notification, so the voice confirmation
        // follows the visual one.
        speakText("Acil durum alarmı kafile başkanına, acente adminine ve süper admine canlı konumunuzla iletildi.")
    }

    /**
     * Clears the panic for this device and marks every listed alert as resolved.
     */
    fun resolvePanic() {
        // The ids are taken before the update so only alerts that were still open are sent on.
        // Example: with three alerts of which one is already resolved, two ids go to the helper
        // while all three show resolved locally.
        val openAlertIds = _uiState.value.panicAlerts
            .filter { !it.isResolved }
            .map { it.id }
        
        // Unlike resolveSpecificPanicAlert, every alert in the list is marked, not only this
        // user's.
        _uiState.update { state ->
            val resolvedAlerts = state.panicAlerts.map { it.copy(isResolved = true) }
            state.copy(
                isPanicActive = false,
                panicResolved = true,
                panicAlerts = resolvedAlerts
            )
        }
        // The helper receives only the captured list of ids, not the alert objects.
        viewModelScope.launch {
            resolvePanicBlock(openAlertIds)
        }
        speakText("Acil durum sonlandırıldı.")
    }

    /**
     * Marks only the alert whose id matches; an unknown id changes no alert but still sets the
     * feedback message and still calls the helper.
     */
    fun resolveSpecificPanicAlert(alertId: String) {
        _uiState.update { state ->
            val updatedAlerts = state.panicAlerts.map { alert ->
                if (alert.id == alertId) alert.copy(isResolved = true) else alert
            }
            state.copy(
                panicAlerts = updatedAlerts,
                feedbackMessage = "Acil durum çağrısı çözüldü olarak işaretlendi."
            )
        }
        // The id is passed through unchanged, whether or not it matched a local alert.
        viewModelScope.launch {
            resolveSpecificPanicAlertBlock(alertId)
        }
    }

    /** Mikrofondan ses kaydı başlatır. */
    fun startWalkieRecording() {
        // Uses the application context, so the recorder does not hold on to any activity.
        val context = getApplication<Application>().applicationContext
        // The timestamped name gives each take its own file in the app cache directory.
        val file = File(context.cacheDir, "walkie_${System.currentTimeMillis()}.m4a")
        try {
            // From Android 12 (API 31) the recorder takes a context; older versions use the
            // deprecated no-argument constructor.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.media.MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                android.media.MediaRecorder()
            }
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare and start. Calling a setter out of order throws IllegalStateException, which
            // the catch below turns into feedback.
            recorder.apply {
                setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The fields are set only after start succeeds, so a failure leaves them null and
            // isWalkieRecording false.
            mediaRecorder = recorder
            recordingFile = file
            recordingStartedAt = System.currentTimeMillis()
            vibratePhone(50)
            _uiState.update { it.copy(isWalkieRecording = true) }
        } catch (e: Exception) {
            // Start failures, such as a missing microphone permission, are logged and reported
            // through feedbackMessage.
            android.util.Log.w("HacViewModel", "Telsiz kaydı başlatılamadı (mikrofon izni?)", e)
            _uiState.update {
                it.copy(feedbackMessage = "Mikrofon başlatılamadı. İzin verildiğinden emin olun.")
            }
        }
    }

    /** Kaydı bitirir, dosyayı yükler ve kanala gönderir. */
    fun stopWalkieRecordingAndSend() {
        // Without an active take there is nothing to stop or send.
        if (!_uiState.value.isWalkieRecording) return
        // The recorder and file are copied to locals and the fields cleared first, so onCleared or
        // a repeat call cannot stop or delete the same take again.
        val recorder = mediaRecorder
        val file = recordingFile
        mediaRecorder = null
        recordingFile = null
        vibratePhone(100)
        // Example: a 2.4 s take gives 2400 / 1000 = 2 seconds; a 0.7 s take gives 0, which
        // coerceAtLeast raises to 1.
        val durationSec = ((System.currentTimeMillis() - recordingStartedAt) / 1000)
            .toInt().coerceAtLeast(1)
        // The recording flag is cleared before the recorder is stopped, so the UI leaves recording
        // mode even if stopping fails.
        _uiState.update { it.copy(isWalkieRecording = false) }

        // If either reference was null, the take simply ends without a message.
        if (recorder != null && file != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, for example
                // after a very short take; the catch then deletes the file and sends nothing.
                recorder.stop()
                recorder.release()
            } catch (e: Exception) {
                android.util.Log.w("HacViewModel", "Telsiz kaydı durdurulamadı", e)
                file.delete()
                return
            }
            val channel = _uiState.value.activeWalkieChannel
            // The first matching rule wins: a super admin or agency admin is labelled by role even
            // if their profile is marked as leader.
            val actualRole = when {
                _uiState.value.userRole == "super_admin" -> "Süper Admin"
                _uiState.value.userRole == "agency_admin" -> "Acente Yöneticisi"
                _uiState.value.profile.isLeader -> "Kafile Başkanı"
                else -> "Hacı"
            }
            val agencyId = _uiState.value.profile.agencyId
            // Without a current user uid the method returns here, after the recorder has already
            // been stopped.
            val uid = _uiState.value.currentUser?.uid ?: return
            val sentMessage = WalkieMessage(
                id = "walkie_${System.currentTimeMillis()}",
                senderName = _uiState.value.profile.fullName,
                senderRole = actualRole,
                durationSec = durationSec,
                timeText = "Az önce",
                isMine = true,
                channel = channel,
                agencyId = agencyId,
                senderId = uid
            )
            viewModelScope.launch {
                // The file is read, uploaded and removed there; a failed upload sends nothing and
                // says so in feedbackMessage.
                sendWalkieRecording(file, agencyId, sentMessage)
            }
            // The local notification is shown at once and does not wait for the upload launched
            // above.
            HacNotificationHelper.showWalkieNotification(
                getApplication<Application>().applicationContext,
                _uiState.value.profile.fullName,
                actualRole,
                channel
            )
        }
    }

    /**
     * Stores the channel name as given; it is read when the next walkie message is built.
     */
    fun selectWalkieChannel(channel: String) {
        _uiState.update { it.copy(activeWalkieChannel = channel) }
    }

    /** Gönderilmiş bir telsiz ses mesajını oynatır. */
    fun playWalkieAudio(audioUrl: String) {
        // Blank URLs are ignored and leave any current player running.
        if (audioUrl.isBlank()) return
        // Releasing the old player first means only one clip plays at a time.
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            val player = android.media.MediaPlayer()
            player.setDataSource(audioUrl)
            // prepareAsync below returns at once, and playback starts here once the source is
            // ready.
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener {
                it.release()
                // The identity check stops an older player that finishes late from clearing the
                // field that now holds a newer one.
                if (mediaPlayer === it) mediaPlayer = null
            }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                if (mediaPlayer === mp) mediaPlayer = null
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for the same failure.
                true
            }
            // Asynchronous preparation keeps network loading of the URL off the calling thread.
            player.prepareAsync()
            // Assigned after prepareAsync; if any call above throws, the field stays null from the
            // release step.
            mediaPlayer = player
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı oynatılamadı", e)
        }
    }

    /**
     * Stores the site as given; it does not need to be one of holySites.
     */
    fun selectHolySite(site: HolySite) {
        _uiState.update { it.copy(selectedHolySite = site) }
    }

    /**
     * Yeni ziyaret yeri ve fotoğrafı ekler.
     * Foto boşsa varsayılan bir Unsplash görseli atanır.
     */
    fun addHolySite(
        name: String,
        arabicName: String,
        category: String,
        summary: String,
        story: String,
        duaArabic: String,
        duaTranslit: String,
        duaMeaning: String,
        imageUrl: String,
        visitDate: String = "",
        visitTime: String = ""
    ) {
        // The id comes from the current time in milliseconds, so two sites added in the same
        // millisecond share an id.
        val id = "site_${System.currentTimeMillis()}"
        // Koordinatlar Mekke çevresinde rastgele üretilir
        val lat = 21.4225 + (Math.random() - 0.5) * 0.05
        // Math.random() is in [0, 1), so (r − 0.5) × 0.05 moves each coordinate by up to 0.025
        // degrees either way from the fixed centre.
        val lng = 39.8262 + (Math.random() - 0.5) * 0.05
        // A random integer in 1000..15000 inclusive, stored as distanceMeters.
        val duration = (1000..15000).random()
        // A blank image URL is replaced by a fixed default image.
        val resolvedImageUrl = imageUrl.ifBlank {
            "https://images.unsplash.com/photo-1591604129939-f1efa4d9f7fa?auto=format&fit=crop&w=800&q=80"
        }
        // Blank inputs fall back field by field: arabicName to name, spiritualStory to summary,
        // and the dua, category, date and time fields to fixed texts.
        val newSite = HolySite(
            id = id,
            name = name,
            arabicName = if (arabicName.isBlank()) name else arabicName,
            category = category.ifBlank { "Mekke-i Mükerreme" },
            lat = lat,
            lng = lng,
            distanceMeters = duration,
            summary = summary,
            spiritualStory = story.ifBlank { summary },
            duaTextArabic = duaArabic.ifBlank { "رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً" },
            duaTurkishTranslit = duaTranslit.ifBlank { "Rabbenâ âtinâ..." },
            duaMeaning = duaMeaning.ifBlank { "Rabbimiz bizi bağışla..." },
            imageUrl = resolvedImageUrl,
            visitDate = visitDate.ifBlank { "Belirlenecek" },
            visitTime = visitTime.ifBlank { "09:00" },
            isCustomAdded = true,
            agencyId = _uiState.value.selectedAgencyId
        )

        // Only local state changes here; the new site goes first in the list and becomes the
        // selection.
        _uiState.update { state ->
            state.copy(
                holySites = listOf(newSite) + state.holySites,
                selectedHolySite = newSite,
                feedbackMessage = "'$name' ziyaret yeri ve fotoğrafı başarıyla eklendi."
            )
        }
        
        // Spoken after the state update, so the confirmation matches what is already on screen.
        speakText("$name ziyaret noktası programa eklendi.")
    }

    /**
     * Delegates straight to resolveSpecificPanicAlert.
     */
    fun resolveSpecificPanic(alertId: String) {
        resolveSpecificPanicAlert(alertId)
    }

    /** Bir ziyaret yerinin fotoğrafını güncelle. */
    fun updateHolySiteImage(siteId: String, newImageUrl: String) {
        // Blank date and time mean the existing values are kept, so only the image changes.
        updateHolySiteImageAndSchedule(siteId, newImageUrl, "", "")
    }

    /** Fotoğraf + ziyaret tarihi + saati güncelle; boş değerler mevcut olanı korur. */
    fun updateHolySiteImageAndSchedule(siteId: String, newImageUrl: String, visitDate: String, visitTime: String) {
        _uiState.update { state ->
            val updated = state.holySites.map {
                if (it.id == siteId) {
                    // Each blank argument keeps the current value. Example: ("", "12.06", "")
                    // changes only visitDate.
                    it.copy(
                        imageUrl = newImageUrl.ifBlank { it.imageUrl },
                        visitDate = visitDate.ifBlank { it.visitDate },
                        visitTime = visitTime.ifBlank { it.visitTime }
                    )
                } else it
            }
            // The selection is taken from the updated list so it shows the new values; an unknown
            // id keeps the old selection.
            state.copy(
                holySites = updated,
                selectedHolySite = updated.find { it.id == siteId } ?: state.selectedHolySite,
                feedbackMessage = "Ziyaret yeri fotoğrafı ve tarihi güncellendi."
            )
        }
    }

    /** Ziyaret yerini listeden tamamen sil; seçim kalan ilk yere geçer. */
    fun deleteHolySite(siteId: String) {
        // Any deletion moves the selection to the first remaining site, even when a different site
        // was selected; an empty result gives null.
        _uiState.update { state ->
            val remaining = state.holySites.filterNot { it.id == siteId }
            state.copy(
                holySites = remaining,
                selectedHolySite = remaining.firstOrNull(),
            )
        }
    }

    /**
     * Delegates to sendAiPrompt.
     */
    fun sendAiMessage(prompt: String) {
        sendAiPrompt(prompt)
    }

    /**
     * Delegates to resetAiChat.
     */
    fun clearAiChat() {
        resetAiChat()
    }

    /**
     * Empties the list completely, including the welcome message set in loadStaticContent.
     */
    fun resetAiChat() {
        _uiState.update { it.copy(aiChatMessages = emptyList()) }
    }

    fun sendAiPrompt(prompt: String) {
        // Blank prompts add nothing to the chat.
        if (prompt.isBlank()) return

        // Check if selected agency has authorized its own Gemini usage
        val agency = _uiState.value.currentAgency
        // A null agency does not block; only an agency present in state with the assistant
        // switched off does.
        if (agency != null && !agency.isAiAssistantEnabled) {
            val deniedMessage = AiChatMessage(
                id = "ai_blocked_${System.currentTimeMillis()}",
                text = "⚠️ Muhterem Hacım, bağlı olduğunuz acente (${agency.name}) bu paket için Yapay Zeka Danışman modülünü aktif etmemiştir. Bilgi almak için acente yetkilinizle iletişime geçebilirsiniz.",
                isUser = false,
                timestamp = "Şimdi"
            )
            // The user's text and the denial are added in one update, so they always appear as a
            // pair and isAiLoading is never set on this path.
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

        // On the allowed path the user's message is shown before the request starts.
        val userMsg = AiChatMessage(
            id = "user_${System.currentTimeMillis()}",
            text = prompt,
            isUser = true,
            timestamp = "Şimdi"
        )

        // isAiLoading is raised here; clearing it is left to sendAiPromptRequest.
        _uiState.update { state ->
            state.copy(
                isAiLoading = true,
                aiChatMessages = state.aiChatMessages + userMsg
            )
        }

        // Only the raw prompt text is passed on, not the chat history.
        viewModelScope.launch {
            sendAiPromptRequest(prompt)
        }
    }

    /**
     * Delegates to toggleAgencyAi.
     */
    fun toggleAgencyAiAssistant(agencyId: String) {
        toggleAgencyAi(agencyId)
    }

    /**
     * Flips the AI flag of one agency locally and sends the new value on.
     */
    fun toggleAgencyAi(agencyId: String) {
        // Written inside the update lambda, so it ends up holding the value from the run that was
        // committed. If no agency matches the id, it stays true and true is still passed on.
        var targetStatus = true
        // The agencies list is rebuilt inside update, so a concurrent change to another agency is
        // not lost.
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    // The new value is the opposite of the stored one. Example: enabled true gives
                    // targetStatus false.
                    targetStatus = !it.isAiAssistantEnabled
                    it.copy(isAiAssistantEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, feedbackMessage = "Acente Yapay Zeka (Gemini AI) erişim durumu güncellendi.")
        }
        viewModelScope.launch {
            // Sends the value captured in the committed update, so the request matches what the UI
            // now shows.
            toggleAgencyAiRequest(agencyId, targetStatus)
        }
    }

    /**
     * Same pattern as toggleAgencyAi, applied to the walkie flag.
     */
    fun toggleAgencyWalkie(agencyId: String) {
        // Stays true, and true is still sent, when no agency matches.
        var targetStatus = true
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isWalkieEnabled
                    it.copy(isWalkieEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, feedbackMessage = "Acente Telsiz erişim durumu güncellendi.")
        }
        viewModelScope.launch {
            toggleAgencyWalkieRequest(agencyId, targetStatus)
        }
    }

    /**
     * Same pattern again, applied to the video-call flag.
     */
    fun toggleAgencyVideoCall(agencyId: String) {
        // Stays true, and true is still sent, when no agency matches.
        var targetStatus = true
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    targetStatus = !it.isVideoCallEnabled
                    it.copy(isVideoCallEnabled = targetStatus)
                } else it
            }
            state.copy(agencies = list, feedbackMessage = "Acente görüntülü arama erişim durumu güncellendi.")
        }
        viewModelScope.launch {
            toggleAgencyVideoCallRequest(agencyId, targetStatus)
        }
    }

    /**
     * The hours are stored as given with no range check; videoCallBlockedReason decides how they
     * are read.
     */
    fun setAgencyVideoCallWindow(agencyId: String, startHour: Int, endHour: Int) {
        _uiState.update { state ->
            val list = state.agencies.map {
                if (it.id == agencyId) {
                    // Both hours are replaced together, so a start and end from different calls
                    // are never combined.
                    it.copy(videoCallStartHour = startHour, videoCallEndHour = endHour)
                } else it
            }
            state.copy(agencies = list, feedbackMessage = "Görüntülü arama saat aralığı güncellendi.")
        }
        viewModelScope.launch {
            // The same two hours are sent on as stored locally.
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
        // The id comes from the current time, so agencies created in the same millisecond share an
        // id.
        val safeId = "agency_${System.currentTimeMillis()}"
        // A blank licence number gets a random four-digit suffix in 1000..9999.
        val defaultLicense = if (licenseNo.isBlank()) "TURSAB-${(1000..9999).random()}" else licenseNo
        val defaultMekke = if (makkahHotel.isBlank()) "Mekke Oteli" else makkahHotel
        val defaultMedine = if (madinahHotel.isBlank()) "Medine Oteli" else madinahHotel
        // A zero or negative quota becomes 100.
        val finalCapacity = if (quota > 0) quota else 100

        // The new agency starts active with the AI assistant and walkie enabled and no registered
        // pilgrims.
        val newAgency = Agency(
            id = safeId,
            name = name,
            licenseNo = defaultLicense,
            managerName = managerName,
            contactPhone = contactPhone,
            saudiPhone = saudiPhone,
            makkahHotel = defaultMekke,
            madinahHotel = defaultMedine,
            quota = finalCapacity,
            registeredPilgrimsCount = 0,
            isActive = true,
            isAiAssistantEnabled = true,
            isWalkieEnabled = true,
            subscriptionPlan = "Enterprise SaaS Pro",
            createdAt = "Bugün"
        )

        // The new agency is put first and becomes the selected one.
        _uiState.update { state ->
            state.copy(
                agencies = listOf(newAgency) + state.agencies,
                selectedAgencyId = newAgency.id,
                feedbackMessage = "'$name' acentesi başarıyla sisteme tanımlandı."
            )
        }
        viewModelScope.launch {
            // The same Agency object shown locally is handed to the helper.
            createAgencyRequest(newAgency)
        }
        // Spoken after the state change.
        speakText("$name acentesi sisteme eklendi.")
    }

    fun toggleAgencyStatus(agencyId: String) {
        // Same capture rule; unlike the other toggles, feedbackMessage is left untouched.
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
        // Falls back to the first agency in state when the id is unknown, and to null when the
        // list is empty.
        val agency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        // With no agency in state, a fixed name is used for both the code prefix and the stored
        // agencyName.
        val agencyName = agency?.name ?: "Bereket Turizm"

        // A custom code is trimmed and upper-cased, so " abc1 " becomes "ABC1". Otherwise the code
        // is the first three letters of the agency name plus a SecureRandom number in 1000..9999,
        // such as "BER-4821".
        val finalCode = if (customCode.isNotBlank()) customCode.trim().uppercase() else "${agencyName.take(3).uppercase()}-${(1000..9999).random(SecureRandom().asKotlinRandom())}"

        // Blank fields fall back to fixed texts or to the agency's hotels. maxUses ≤ 0 becomes 50,
        // and validUntil is a fixed date.
        val newCode = InvitationCode(
            code = finalCode,
            agencyId = agency?.id ?: agencyId,
            agencyName = agencyName,
            groupName = if (groupName.isBlank()) "Genel Mekke-Medine Kafilesi" else groupName,
            hotelMakkah = if (hotelMakkah.isBlank()) agency?.makkahHotel ?: "Mekke Oteli" else hotelMakkah,
            hotelMadinah = if (hotelMadinah.isBlank()) agency?.madinahHotel ?: "Medine Oteli" else hotelMadinah,
            maxUses = if (maxUses > 0) maxUses else 50,
            usedCount = 0,
            validUntil = "30.06.2026",
            isActive = true,
            note = if (note.isBlank()) "Acente Kafile Davet Kodu" else note
        )

        // Any existing entry with the same code is dropped before the new one is put first, so the
        // list never holds that code twice.
        _uiState.update { state ->
            state.copy(
                invitationCodes = listOf(newCode) + state.invitationCodes.filter { it.code != finalCode },
                feedbackMessage = "Davet Kodu Oluşturuldu: $finalCode"
            )
        }
        viewModelScope.launch {
            // The whole InvitationCode object is passed on.
            generateInvitationCodeRequest(newCode)
        }
        speakText("Hacılar için davet kodu üretildi: $finalCode")
    }

    /**
     * Flips one code's active flag and sends the new value on.
     */
    fun toggleInvitationCode(code: String) {
        // Holds the new active state of the matched code for the background update
        var targetActive = true
        _uiState.update { state ->
            val updated = state.invitationCodes.map { 
                if (it.code == code) {
                    // Captured inside the update, so the value sent matches the committed list.
                    // For an unknown code it stays true and true is still sent.
                    targetActive = !it.isActive
                    it.copy(isActive = targetActive)
                } else {
                    it
                }
            }
            state.copy(invitationCodes = updated)
        }
        viewModelScope.launch {
            // Called with the code and the captured value.
            toggleInvitationCodeBlock(code, targetActive)
        }
    }

    /**
     * Removes the code locally by exact match; no normalisation is applied here.
     */
    fun deleteInvitationCode(code: String) {
        _uiState.update { state ->
            state.copy(invitationCodes = state.invitationCodes.filter { it.code != code })
        }
        viewModelScope.launch {
            // The code is passed on unchanged.
            deleteInvitationCodeBlock(code)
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
        // Uses the same trim and upper-case rule as generated codes, so a lower-case entry still
        // matches.
        val trimmedCode = inputCode.trim().uppercase()
        // Only codes already loaded into state are searched, and an inactive code counts as not
        // found.
        val codeObj = _uiState.value.invitationCodes.find { 
            it.code == trimmedCode && it.isActive 
        }

        // Returns false and speaks the reason when no active code matches.
        if (codeObj == null) {
            _uiState.update { it.copy(feedbackMessage = "Geçersiz veya süresi dolmuş davet kodu!") }
            speakText("Girdiğiniz davet kodu bulunamadı. Lütfen acentenizden aldığınız kodu kontrol ediniz.")
            return false
        }

        // Example: maxUses 50 and usedCount 50 means the quota is full and the redemption is
        // refused.
        if (codeObj.usedCount >= codeObj.maxUses) {
            _uiState.update { it.copy(feedbackMessage = "Bu davet kodunun kontenjanı dolmuştur!") }
            speakText("Bu davet kodunun kontenjanı dolmuştur.")
            return false
        }

        // Random custom Hajji ID assignment
        val customHajjiId = "HAC-2026-${(100..999).random()}"
        
        // Built from the current profile: blank name, passport, visa, phone and blood type keep
        // their current values, and hotels and group come from the code.
        val newProfile = _uiState.value.profile.copy(
            fullName = if (fullName.isBlank()) _uiState.value.profile.fullName else fullName,
            passportNo = if (passportNo.isBlank()) _uiState.value.profile.passportNo else passportNo,
            saudiVisaNo = if (saudiVisaNo.isBlank()) _uiState.value.profile.saudiVisaNo else saudiVisaNo,
            agencyId = codeObj.agencyId,
            agencyName = codeObj.agencyName,
            groupName = codeObj.groupName,
            invitationCodeUsed = codeObj.code,
            hotelMakkah = codeObj.hotelMakkah,
            roomMakkah = roomMakkah.ifBlank { "1408" },
            hotelMadinah = codeObj.hotelMadinah,
            roomMadinah = roomMadinah.ifBlank { "602" },
            emergencyPhone = phone.ifBlank { _uiState.value.profile.emergencyPhone },
            isProfileComplete = true,
            bloodType = bloodType.ifBlank { _uiState.value.profile.bloodType },
            hajjiId = customHajjiId,
        )

        // Only local state changes here: the code's use count and the agency's pilgrim count each
        // go up by one.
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
                    // The agency is matched by the code's agencyId, not by selectedAgencyId.
                    ag.copy(registeredPilgrimsCount = ag.registeredPilgrimsCount + 1)
                } else {
                    ag
                }
            }

            // Any entry with the same uid is removed, so redeeming twice does not duplicate the
            // pilgrim in the list.
            state.copy(
                invitationCodes = updatedCodes,
                agencies = updatedAgencies,
                profile = newProfile,
                pilgrimsList = listOf(newProfile) + state.pilgrimsList.filter { it.uid != newProfile.uid },
                feedbackMessage = "Kayıt Başarılı! ${codeObj.agencyName} kafilesine hoş geldiniz."
            )
        }

        // Vibration and speech run only on success, after the state is updated.
        vibratePhone(150)
        speakText("Tebrikler. ${codeObj.agencyName} kafilesine kaydınız tamamlandı.")
        // The Boolean lets the caller tell success from a rejected code.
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
        // Falls back to the first agency in state, and then to fixed names and hotels below when
        // the list is empty.
        val targetAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        // The uid comes from the current time in milliseconds.
        val uid = "pilgrim_" + System.currentTimeMillis()
        
        // A blank passport becomes "U" followed by eight random digits.
        val generatedPassport = if (passportNo.isBlank()) "U" + (10000000..99999999).random() else passportNo
        // Always "98" plus eight random digits, giving a ten-character visa number.
        val generatedIqama = "98" + (10000000..99999999).random()

        val newPilgrim = PilgrimProfile(
            uid = uid,
            fullName = fullName,
            passportNo = generatedPassport,
            saudiVisaNo = generatedIqama,
            agencyId = targetAgency?.id ?: agencyId,
            agencyName = targetAgency?.name ?: "Bereket Turizm",
            groupName = "1. Kafile",
            invitationCodeUsed = "DIRECT_ADMIN",
            hotelMakkah = targetAgency?.makkahHotel ?: "Swissôtel Makkah",
            roomMakkah = roomMakkah.ifBlank { "100" },
            hotelMadinah = targetAgency?.madinahHotel ?: "Dar Al Taqwa Hotel",
            roomMadinah = "200",
            emergencyPhone = phone,
            bloodType = bloodType.ifBlank { "0 Rh+" },
            hajjiId = "HAC-2026-${(100..999).random()}",
            currentStatus = "Otele Giriş Yaptı",
            isOnline = true
        )

        // The count goes up for the pilgrim's resolved agency id; if no agency in state has that
        // id, no count changes.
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
                feedbackMessage = "$fullName kafile listesine eklendi."
            )
        }
        // Both the pilgrim and the possibly-null agency are passed on.
        viewModelScope.launch {
            addPilgrimDirectBlock(newPilgrim, targetAgency)
        }
    }

    /**
     * Removes the pilgrim locally by uid; agency pilgrim counts are not lowered here.
     */
    fun removePilgrim(uid: String) {
        _uiState.update { state ->
            state.copy(pilgrimsList = state.pilgrimsList.filter { it.uid != uid })
        }
        viewModelScope.launch {
            // The uid is passed on unchanged.
            removePilgrimBlock(uid)
        }
    }

    // Publish a new announcement
    fun addAnnouncement(title: String, content: String, type: String) {
        // The author label depends only on whether the role is "super_admin".
        val newAnn = Announcement(
            id = "ann_" + System.currentTimeMillis(),
            title = title,
            content = content,
            type = type,
            authorName = if (_uiState.value.userRole == "super_admin") "Süper Admin" else "Kafile Yönetimi",
            timeAgo = "Az önce"
        )
        // The new announcement is put first in the list.
        _uiState.update { state ->
            state.copy(announcements = listOf(newAnn) + state.announcements)
        }
        // Prefers the signed-in user's agency id and falls back to selectedAgencyId.
        val pilgrimAgencyId = _uiState.value.currentUser?.agencyId ?: _uiState.value.selectedAgencyId
        viewModelScope.launch {
            // Persists the same Announcement object that is shown locally.
            addAnnouncementBlock(pilgrimAgencyId, newAnn)
        }
        // Show a notification and announce the new announcement by voice
        HacNotificationHelper.showAnnouncementNotification(getApplication<Application>().applicationContext, title, content)
        // The notification above and the speech here both fire on this device right after
        // publishing.
        speakText("Yeni duyuru yayınlandı: $title")
    }

    /**
     * Removes the announcement locally by id.
     */
    fun deleteAnnouncement(id: String) {
        _uiState.update { state ->
            state.copy(announcements = state.announcements.filter { it.id != id })
        }
        viewModelScope.launch {
            // The id is passed on unchanged.
            deleteAnnouncementBlock(id)
        }
    }

    /**
     * Starts an email/password sign-in; returns false if either field is blank.
     */
    fun loginWithEmail(email: String, pass: String): Boolean {
        // The email is trimmed and lower-cased and the password trimmed, so surrounding spaces in
        // either are never sent.
        val normalizedEmail = email.trim().lowercase()
        val cleanPass = pass.trim()

        // Returns false with feedback, without touching isAuthLoading.
        if (normalizedEmail.isBlank() || cleanPass.isBlank()) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen e-posta ve şifrenizi giriniz.") }
            return false
        }

        // isAuthLoading is set before the coroutine starts. Clearing it is left to
        // loginWithEmailAttempt.
        _uiState.update { it.copy(isAuthLoading = true, feedbackMessage = null) }

        // The view model is handed over so the helper can write results into this state.
        viewModelScope.launch {
            loginWithEmailAttempt(trimmedEmail = normalizedEmail, trimmedPass = cleanPass, model = this@HacViewModel)
        }
        // true only means the attempt started, not that sign-in succeeded.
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
        // Normalised the same way as in loginWithEmail.
        val normalizedEmail = email.trim().lowercase()
        val cleanPass = pass.trim()
        // The invitation code is only trimmed and upper-cased here; it is not checked against the
        // loaded codes.
        val cleanCode = invitationCodeInput.trim().uppercase()

        // The only email check is for a non-blank value containing "@".
        if (normalizedEmail.isBlank() || !normalizedEmail.contains("@")) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen geçerli bir e-posta adresi giriniz.") }
            return false
        }
        // Example: "abc" (three characters after trimming) is refused; "abcd" passes.
        if (cleanPass.length < 4) {
            _uiState.update { it.copy(feedbackMessage = "Şifreniz en az 4 karakter olmalıdır.") }
            return false
        }
        // Checks run in a fixed order and the first failure wins, so only one message is shown at
        // a time.
        if (fullName.isBlank()) {
            _uiState.update { it.copy(feedbackMessage = "Lütfen Ad Soyad bilginizi giriniz.") }
            return false
        }

        // Loading is raised and old feedback cleared only after all checks pass.
        _uiState.update { it.copy(isAuthLoading = true, feedbackMessage = null) }

        viewModelScope.launch {
            submitInvitationRegistration(
                email = normalizedEmail,
                password = cleanPass,
                code = cleanCode,
                fullName = fullName,
                phone = phone,
                passport = passportNo,
                room = roomNo,
                bloodType = bloodType
            )
        }

        // true means registration was started, not completed.
        return true
    }

    /**
     * Logs out the current user and resets session state.
     */
    fun logout() {
        // Listeners are removed first, then Firebase sign-out, then the state reset.
        detachFirestoreListeners()
        FirebaseRepository.signOut()
        // Only the listed fields are reset; notes, expenses, profile, walkie messages and
        // logistics keep their values.
        _uiState.update {
            it.copy(
                panicAlerts = emptyList(),
                announcements = emptyList(),
                aiChatMessages = emptyList(),
                isLoggedIn = false,
                currentUser = null,
                userRole = "pilgrim",
                agencies = emptyList(),
                invitationCodes = emptyList(),
                pilgrimsList = emptyList(),
                feedbackMessage = "Oturum başarıyla kapatıldı.",
                familyMessages = emptyList(),
                familyPortalData = FamilyPortalData()
            )
        }
        // Spoken after the reset, provided the app is not muted.
        speakText("Oturum kapatıldı.")
    }

    /**
     * Changes only the UI role; currentUser and the attached listeners stay as they are.
     */
    fun setUserRole(role: String) {
        _uiState.update { it.copy(userRole = role) }
    }

    /**
     * Sets the selection without checking that the id exists in agencies.
     */
    fun selectAgency(agencyId: String) {
        _uiState.update { it.copy(selectedAgencyId = agencyId) }
    }

    /**
     * Called once the UI has shown a message, so the same feedback is not shown twice.
     */
    fun clearFeedback() {
        _uiState.update { it.copy(feedbackMessage = null) }
    }

    /**
     * Parses a multiline raw text block of pilgrim rows into PilgrimProfile records,
     * adds them to the UI state and persists them.
     */
    fun bulkImportPilgrims(agencyId: String, rawText: String): Int {
        // Blank input returns 0 and leaves state untouched.
        if (rawText.isBlank()) return 0

        // Each line is trimmed and empty lines are dropped before parsing.
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotBlank() }
        var importCount = 0

        // Agency details are read once, so every row in one import gets the same agency name and
        // hotels.
        val currentAgency = _uiState.value.agencies.find { it.id == agencyId } ?: _uiState.value.agencies.firstOrNull()
        val agencyName = currentAgency?.name ?: "Bereket Turizm"
        val makkahHotel = currentAgency?.makkahHotel ?: "Swissôtel Makkah"
        val madinahHotel = currentAgency?.madinahHotel ?: "Dar Al Taqwa Hotel"

        val generatedPilgrims = mutableListOf<PilgrimProfile>()

        for (line in lines) {
            // Support tab-, semicolon-, pipe- or comma-separated tables
            val tokens = when {
                // Separators are checked in this order and only the first one found is used.
                // Example: "A;B,C" splits on ";" into "A" and "B,C".
                line.contains("\t") -> line.split("\t")
                line.contains(";") -> line.split(";")
                line.contains("|") -> line.split("|")
                else -> line.split(",")
            }.map { it.trim() }

            // split always returns at least one element, so in practice this skips rows whose
            // first cell is blank.
            if (tokens.isEmpty() || tokens[0].isBlank()) continue

            // Format expected: [Ad Soyad, Pasaport No, Telefon, Oda No, Kan Grubu]
            // Skip a header row whose first cell is "Ad Soyad", "İsim" or "Name"
            if (tokens[0].equals("Ad Soyad", ignoreCase = true) || tokens[0].equals("İsim", ignoreCase = true) || tokens[0].equals("Name", ignoreCase = true)) {
                // Header rows are skipped and not counted.
                continue
            }

            // Always non-null here because tokens has at least one element.
            val name = tokens.getOrNull(0) ?: continue
            // Missing or blank cells get generated values. Example: "A,,555" keeps name "A" and
            // phone "555" but gets a generated passport.
            val passport = tokens.getOrNull(1)?.takeIf { it.isNotBlank() } ?: ("U" + (10000000..99999999).random())
            val phone = tokens.getOrNull(2)?.takeIf { it.isNotBlank() } ?: ("+90 532 " + (100..999).random() + " " + (10..99).random() + " " + (10..99).random())
            // Example: a random floor of 12 and a random digit of 7 give room "1207".
            val room = tokens.getOrNull(3)?.takeIf { it.isNotBlank() } ?: ((1..18).random().toString() + "0" + (1..9).random())
            val blood = tokens.getOrNull(4)?.takeIf { it.isNotBlank() } ?: "0 Rh+"

            // importCount in the id keeps rows from the same millisecond apart.
            val newIdentifier = "pilgrim_bulk_${System.currentTimeMillis()}_${importCount}"
            val pilgrimAgencyId = currentAgency?.id ?: agencyId

            // Derive operational parameters
            val saudiVisaNo = "98" + (10000000..99999999).random()
            // Built the same way as the Makkah room but with floors 2..9, such as "405".
            val madinahRoom = (2..9).random().toString() + "0" + (1..9).random()
            // A random number in a fixed +966 format.
            val saudiPhone = "+966 5" + (0..9).random() + " " + (100..999).random() + " " + (1000..9999).random()
            // Each row gets a random three-digit suffix in 100..999.
            val hajjiId = "HAC-2026-" + (100..999).random()

            // Random coordinates scattered around Makkah
            val baseLat = 21.4225
            val baseLng = 39.8262
            // Each coordinate moves by up to 0.005 degrees either way from the fixed centre.
            val randLat = baseLat + (Math.random() - 0.5) * 0.01
            val randLng = baseLng + (Math.random() - 0.5) * 0.01

            // Every imported profile is marked complete with the status "Kayıt Onaylandı" and a
            // random battery level in 40..100.
            val generated = PilgrimProfile(
                uid = newIdentifier,
                fullName = name,
                passportNo = passport,
                saudiVisaNo = saudiVisaNo,
                agencyId = pilgrimAgencyId,
                agencyName = agencyName,
                groupName = "1. Kafile",
                invitationCodeUsed = "EXCEL_IMPORT",
                hotelMakkah = makkahHotel,
                roomMakkah = room,
                hotelMadinah = madinahHotel,
                roomMadinah = madinahRoom,
                emergencyPhone = phone,
                saudiPhone = saudiPhone,
                bloodType = blood,
                hajjiId = hajjiId,
                currentStatus = "Kayıt Onaylandı",
                isProfileComplete = true,
                currentLat = randLat,
                currentLng = randLng,
                batteryPercent = (40..100).random()
            )

            // The counter only goes up for rows that produced a profile, so skipped rows do not
            // count.
            generatedPilgrims.add(generated)
            importCount++
        }

        // With nothing imported, no state change, background save or speech happens.
        if (importCount > 0) {
            val currentAgencyId = currentAgency?.id ?: agencyId
            // Worked out from the agency as it was read before the update. Example: 40 registered
            // plus 3 imported gives 43.
            val agencyNewTotalPilgrims = (currentAgency?.registeredPilgrimsCount ?: 0) + importCount

            // The whole batch is put in front of the existing list in one update.
            _uiState.update { state ->
                val updatedAgenciesList = state.agencies.map { ag ->
                    if (ag.id == currentAgencyId) {
                        // The local count uses the same rule as newTotal, adding importCount to
                        // the stored count.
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

            // The helper receives the whole batch, the agency id and the new total together.
            viewModelScope.launch {
                persistBulkImport(
                    newPilgrims = generatedPilgrims,
                    targetAgencyId = currentAgencyId,
                    newTotal = agencyNewTotalPilgrims
                )
            }

            // Spoken only when at least one row was imported.
            speakText("Excel listesinden $importCount hacı kaydı sisteme aktarıldı.")
        }

        // Returns the number of profiles built; header and blank-first-cell rows are not counted.
        return importCount
    }

    // Without an agency id (or for the super admin) every pilgrim is exported.
    fun exportPilgrimsAsCsv(agencyId: String? = null): String {
        // The filter applies only for a non-blank id and a role other than "super_admin".
        val pilgrims = if (!agencyId.isNullOrBlank() && _uiState.value.userRole != "super_admin") {
            _uiState.value.pilgrimsList.filter { it.agencyId == agencyId }
        } else {
            _uiState.value.pilgrimsList
        }
        val sb = StringBuilder()
        // The header row uses the same semicolon separator as the data rows.
        sb.append("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No\n")
        for (profile in pilgrims) {
            // Each profile becomes one line with eight fields in the header's order.
            sb.append("${profile.fullName};${profile.passportNo};${profile.emergencyPhone};${profile.roomMakkah};${profile.roomMadinah};${profile.bloodType};${profile.agencyName};${profile.hajjiId}\n")
        }
        // Returns the whole CSV text; an empty pilgrim list gives just the header line.
        return sb.toString()
    }

    /**
     * The short vibration fires on every tap; a longer one follows when the target count is
     * reached.
     */
    fun incrementTasbih() {
        vibratePhone(35)
        _uiState.update { state ->
            val newTasbihList = state.tasbihItems.toMutableList()
            val activeIdx = state.activeTasbihIndex
            // An index outside the list leaves every item unchanged, though a new list copy is
            // still stored.
            if (activeIdx in newTasbihList.indices) {
                val item = newTasbihList[activeIdx]
                val nextCount = item.currentCount + 1
                // Example: target 33 and current count 32 give nextCount 33, so totalLoops goes up
                // by one and the count resets to 0.
                val nextLoops = if (nextCount >= item.targetCount) item.totalLoops + 1 else item.totalLoops
                val resetCount = if (nextCount >= item.targetCount) 0 else nextCount
                
                if (nextCount >= item.targetCount) {
                    // This runs inside the update lambda, so if update retries, the vibration can
                    // fire again.
                    vibratePhone(200)
                }
                newTasbihList[activeIdx] = item.copy(currentCount = resetCount, totalLoops = nextLoops)
            }
            state.copy(tasbihItems = newTasbihList)
        }
    }

    /**
     * Resets only the current count of the active item; totalLoops keeps its value.
     */
    fun resetTasbih() {
        vibratePhone(70)
        _uiState.update { state ->
            val newTasbihList = state.tasbihItems.toMutableList()
            val activeIdx = state.activeTasbihIndex
            if (activeIdx in newTasbihList.indices) {
                newTasbihList[activeIdx] = newTasbihList[activeIdx].copy(currentCount = 0)
            }
            state.copy(tasbihItems = newTasbihList)
        }
    }

    /**
     * The index is stored without a bounds check; the increment and reset methods ignore indexes
     * that are out of range.
     */
    fun selectTasbihItem(index: Int) {
        _uiState.update { it.copy(activeTasbihIndex = index) }
    }

    /**
     * Stores the step as given.
     */
    fun selectGuideStep(step: GuideStep) {
        _uiState.update { it.copy(selectedGuideStep = step) }
    }

    /**
     * The expense is built and stored only for a signed-in user.
     */
    fun addExpense(title: String, amountSar: Double, category: String) {
        val uid = _uiState.value.currentUser?.uid ?: return
        val newExp = ExpenseItem(
            id = "exp_${System.currentTimeMillis()}",
            title = title,
            amountSar = amountSar,
            category = category,
            dateText = "Bugün"
        )
        // The new expense goes first so it shows at the top right away.
        _uiState.update { it.copy(expenses = listOf(newExp) + it.expenses) }
        
        viewModelScope.launch {
            // Keyed by the user's uid.
            syncAddExpense(uid, newExp)
        }
    }

    /**
     * Removes the expense locally by id; the helper receives only the id.
     */
    fun deleteExpense(id: String) {
        _uiState.update { it.copy(expenses = it.expenses.filter { e -> e.id != id }) }
        viewModelScope.launch {
            syncDeleteExpense(id)
        }
    }

    /**
     * Same flow as addExpense: requires a signed-in user, puts the note first, then syncs it.
     */
    fun addNote(title: String, content: String, isDuaRequest: Boolean) {
        val uid = _uiState.value.currentUser?.uid ?: return
        val newNote = NoteItem(
            id = "note_${System.currentTimeMillis()}",
            title = title,
            content = content,
            isDuaRequest = isDuaRequest,
            dateText = "Bugün"
        )
        _uiState.update { it.copy(notes = listOf(newNote) + it.notes) }
        
        viewModelScope.launch {
            syncAddNote(uid, newNote)
        }
    }

    /**
     * Removes the note locally and passes only the id on.
     */
    fun deleteNote(id: String) {
        _uiState.update { it.copy(notes = it.notes.filter { n -> n.id != id }) }
        viewModelScope.launch {
            syncDeleteNote(id)
        }
    }

    /**
     * Blank text and a missing user both return without any change.
     */
    fun sendFamilyMessage(text: String, isDua: Boolean = false) {
        if (text.isBlank()) return
        val uid = _uiState.value.currentUser?.uid ?: return
        val myName = _uiState.value.profile.fullName
        // The text is trimmed, and the sender is this pilgrim's name followed by "(Siz)".
        val newMsg = FamilyMessage(
            id = "fm_${System.currentTimeMillis()}",
            senderName = "$myName (Siz)",
            relation = "Hacı",
            messageText = text.trim(),
            timestampText = "Az önce",
            isFromPilgrim = true,
            isDuaRequest = isDua,
            isVideoCallNotice = false
        )
        _uiState.update { it.copy(familyMessages = listOf(newMsg) + it.familyMessages, feedbackMessage = "Aile web portalına mesajınız iletildi.") }
        
        viewModelScope.launch {
            // Sent with the user's uid, after the local list already shows the message.
            syncFamilyMessage(uid, newMsg)
        }
        vibratePhone(100)
    }

    /**
     * Copies the profile's name and hajji id into the portal data before saving, so the family
     * side always shows the current profile values.
     */
    private fun persistFamilyPortalData() {
        // Returns without any change when nobody is signed in.
        val uid = _uiState.value.currentUser?.uid ?: return
        val profile = _uiState.value.profile
        val updatedPortalData = _uiState.value.familyPortalData.copy(
            pilgrimName = profile.fullName,
            hajjiId = profile.hajjiId
        )
        _uiState.update { it.copy(familyPortalData = updatedPortalData) }
        
        viewModelScope.launch {
            syncFamilyPortalData(uid, updatedPortalData)
        }
    }

    /**
     * The new status goes into state first; persistFamilyPortalData then reads that state, so the
     * saved copy includes it.
     */
    fun updateFamilyLiveStatus(statusMessage: String) {
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(
                    liveStatusMessage = statusMessage,
                    lastLocationUpdate = "Şimdi güncellendi"
                ),
                feedbackMessage = "Ailenizin gördüğü durum güncellendi: $statusMessage"
            )
        }
        // Must run after the update above, or the saved data would carry the old status.
        persistFamilyPortalData()
        vibratePhone(150)
    }

    /**
     * Returns null when a call is allowed, or a message explaining why it is not.
     */
    private fun videoCallBlockedReason(agency: Agency?): String? {
        // With no agency in state, calls are never blocked.
        if (agency == null) return null
        if (!agency.isVideoCallEnabled) {
            return "Görüntülü arama şu an kapalı. Lütfen kafile yetkilinizle görüşün."
        }
        val start = agency.videoCallStartHour
        val end = agency.videoCallEndHour
        // A 0 to 24 window is treated as open all day without reading the clock.
        if (start == 0 && end == 24) return null

        // Uses the device's local hour, 0..23.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // When start > end the allowed window wraps past midnight.
        val blocked = if (start <= end) hour !in start until end else hour < start && hour >= end
        // Example: a 9 to 17 window blocks at hour 17 because "until" excludes the end. A 22 to 6
        // window allows hour 23 and blocks hour 10.
        if (blocked) {
            // The hours are shown with two digits, as in 09:00 - 17:00.
            return String.format("Görüntülü arama sadece saat %02d:00 - %02d:00 arasında açık. Lütfen o saatlerde tekrar deneyin.", start, end)
        }
        return null
    }

    /**
     * When the call is blocked, the reason is shown, spoken and felt, and nothing else changes.
     */
    fun startFamilyVideoCall() {
        val blockReason = videoCallBlockedReason(_uiState.value.currentAgency)
        if (blockReason != null) {
            _uiState.update { it.copy(feedbackMessage = blockReason) }
            speakText(blockReason)
            vibratePhone(150)
            return
        }

        val noticeMsg = FamilyMessage(
            id = "fm_call_${System.currentTimeMillis()}",
            senderName = "${_uiState.value.profile.fullName} (Siz)",
            relation = "Hacı",
            messageText = "📹 Canlı Görüntülü Arama Başlatıldı! Aile linkine tıklayarak hemen katılabilirsiniz.",
            timestampText = "Şimdi",
            isFromPilgrim = true,
            isDuaRequest = false,
            isVideoCallNotice = true
        )
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(isVideoCallActive = true),
                familyMessages = listOf(noticeMsg) + it.familyMessages,
                feedbackMessage = "Canlı görüntülü görüşme odası açıldı. Aileniz web linkinden bağlanabilir."
            )
        }
        // Without a uid the notice stays local only; persistFamilyPortalData below also returns
        // early in that case.
        val uid = _uiState.value.currentUser?.uid
        if (uid != null) {
            viewModelScope.launch {
                syncFamilyVideoCall(uid, noticeMsg)
            }
        }
        // Saves the portal data with isVideoCallActive already set to true by the update above.
        persistFamilyPortalData()
        vibratePhone(300)
    }

    /**
     * Clears the flag in state and then saves it, in the same order as updateFamilyLiveStatus.
     */
    fun endFamilyVideoCall() {
        _uiState.update { it.copy(familyPortalData = it.familyPortalData.copy(isVideoCallActive = false), feedbackMessage = "Görüntülü görüşme sonlandırıldı.") }
        persistFamilyPortalData()
    }

    /**
     * Does nothing when nobody is signed in.
     */
    fun generateNewFamilyToken() {
        val uid = _uiState.value.currentUser?.uid ?: return
        // The token is "sec_" followed by the first six characters of a random UUID string.
        val randomToken = "sec_" + UUID.randomUUID().toString().take(6)
        // The link carries both the uid and the new token as query parameters.
        val newLink = "https://app.family-portal.example/family/takip?uid=$uid&token=$randomToken"
        _uiState.update { state ->
            state.copy(
                feedbackMessage = "Yeni g\u00fcvenli aile linki olu\u015fturuldu. Eski linkler ge\u00e7ersiz k\u0131l\u0131nd\u0131.",
                familyPortalData = state.familyPortalData.copy(
                    webLink = newLink,
                    accessToken = randomToken
                )
            )
        }
        // The new link and token reach storage only through this call.
        persistFamilyPortalData()
        vibratePhone(150L)
    }

    /**
     * Flips the alarm flag and then schedules or cancels the alarms to match.
     */
    fun toggleAlarm() {
        // Computed from the current value before the update, so the scheduling branch below
        // matches the flag that was written.
        val nowActive = !_uiState.value.prayerTimes.isAlarmActive
        _uiState.update { state ->
            state.copy(prayerTimes = state.prayerTimes.copy(isAlarmActive = nowActive))
        }
        val context = getApplication<Application>().applicationContext
        if (nowActive) {
            // Schedules with the prayer times currently in state.
            PrayerAlarmScheduler.scheduleAll(context, _uiState.value.prayerTimes)
        } else {
            PrayerAlarmScheduler.cancelAll(context)
        }
    }

    /**
     * Turning mute on also stops any speech in progress; turning it off does not replay anything.
     */
    fun toggleMute() {
        _uiState.update { state ->
            val muted = !state.isMuted
            if (muted) {
                stopSpeech()
            }
            state.copy(isMuted = muted)
        }
    }

    /**
     * Only flips the flag.
     */
    fun toggleFallDetection() {
        _uiState.update { state ->
            state.copy(isFallDetectionEnabled = !state.isFallDetectionEnabled)
        }
    }

    /**
     * Only flips the flag.
     */
    fun toggleCezbeMode() {
        _uiState.update { state ->
            state.copy(isCezbeModeEnabled = !state.isCezbeModeEnabled)
        }
    }

    /**
     * Any failure, including a missing vibrator service, is swallowed, so a haptic call never
     * breaks the action that made it.
     */
    internal fun vibratePhone(milliseconds: Long) {
        try {
            val context = getApplication<Application>().applicationContext
            // From API 31 the vibrator comes from VibratorManager; from API 26 VibrationEffect is
            // used; older versions use the deprecated duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator?.vibrate(
                    VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator?.vibrate(
                        VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    vibrator?.vibrate(milliseconds)
                }
            }
        } catch (e: Exception) {
        }
    }

    // Counts down once per second from the starting value and publishes it as HH:MM:SS.
    private fun startCountdownTicker() {
        // Any earlier ticker is cancelled first, so only one loop ever writes remainingTime.
        timerJob?.cancel()
        // The loop runs in viewModelScope, so it ends when the view model is cleared.
        timerJob = viewModelScope.launch {
            var seconds = 6135
            while (true) {
                delay(1000L)
                // At zero the value stops going down, and 00:00:00 keeps being published every
                // second.
                if (seconds > 0) {
                    seconds--
                }
                val h = seconds / 3600
                // Example: 3725 seconds gives h = 1, m = 125 / 60 = 2 and s = 5, which formats as
                // "01:02:05".
                val m = seconds % 3600 / 60
                val s = seconds % 60
                val formatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
                // Only remainingTime inside prayerTimes is replaced, so the times and the alarm
                // flag are left alone.
                _uiState.update { state ->
                    state.copy(prayerTimes = state.prayerTimes.copy(remainingTime = formatted))
                }
            }
        }
    }

    /**
     * Releases everything this class holds: ticker, listeners, speech engine, player and recorder.
     */
    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        detachFirestoreListeners()
        tts?.stop()
        // shutdown comes after stop; after this the engine cannot be used again.
        tts?.shutdown()
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            // stop throws if the recorder never started or captured nothing; that is ignored so
            // release below still runs.
            mediaRecorder?.stop()
        } catch (e: Exception) {
        }
        mediaRecorder?.release()
        mediaRecorder = null
        // Deletes the file of a take that was never sent; after a normal send this field is
        // already null.
        recordingFile?.delete()
    }
}
