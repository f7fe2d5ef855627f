package com.example.ui.viewmodels

import android.app.Application
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.alarm.PrayerAlarmScheduler
import com.example.data.models.AiChatMessage
import com.example.data.models.AppUser
import com.example.data.network.MuhabbetChatService
import com.example.data.network.PrayerTimesService
import com.example.data.notifications.HacNotificationHelper
import com.example.data.repository.FirebaseRepository
import com.example.data.repository.HacRepository
import com.google.firebase.firestore.ListenerRegistration
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    private val _uiState = MutableStateFlow(HacUiState())
    val uiState: StateFlow<HacUiState> = _uiState.asStateFlow()

    private var tts: TextToSpeech? = null
    private var isTtsReady = false

    // Voice Recorder state helpers
    private var mediaRecorder: MediaRecorder? = null
    /**
     * recordingStartedAt holds the start time of the recording kept in recordingFile.
     */
    private var recordingFile: File? = null
    private var recordingStartedAt: Long = 0L
    private var mediaPlayer: MediaPlayer? = null

    // Countdown ticker job and active Firebase listeners
    private var timerJob: Job? = null

    /**
     * Each registration is replaced when onAuthenticated runs again, so detachFirestoreListeners
     * must remove the old ones first or their callbacks keep writing the previous user's data into
     * the state.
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
     * loadStaticContent runs before refreshRealPrayerTimes, so a later fetch overwrites only the
     * six time fields on top of the initial prayer times and keeps the other fields such as
     * isAlarmActive.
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

    private fun refreshRealPrayerTimes() {
        viewModelScope.launch {
            // A null result leaves the initial times from loadStaticContent in place, and alarms
            // are not rescheduled.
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
                // The scheduler reads the state after the update above, so alarms use the fetched
                // times rather than the initial ones.
                PrayerAlarmScheduler.scheduleAll(getApplication<Application>().applicationContext, _uiState.value.prayerTimes)
            }
        }
    }

    private fun resumeSessionIfSignedIn() {
        val uid = FirebaseRepository.getCurrentUid()
        if (uid != null) {
            // isInitializing is raised before the coroutine starts, so the UI shows loading
            // instead of the signed-out screen while the user document is fetched.
            _uiState.update { it.copy(isInitializing = true) }
            viewModelScope.launch {
                try {
                    val user = FirebaseRepository.ensureUserDocument(uid)
                    if (user != null) {
                        onAuthenticated(user)
                    } else {
                        _uiState.update { it.copy(isInitializing = false) }
                    }
                } catch (e: Exception) {
                    // On a failed lookup the user stays logged out; only the loading flag is
                    // cleared.
                    _uiState.update { it.copy(isInitializing = false) }
                }
            }
        }
    }

    private fun loadStaticContent() {
        val initialAiMessages = listOf(
            AiChatMessage(
                id = "ai_welcome",
                text = "Esselâmü Aleyküm Muhterem Hacım! Ben Mürşid AI, Hac ve Umre fıkhı ve mekanlar danışmanınızım.\n\nİhram yasakları, tavaf duaları, sa'y şavtları veya ziyaret yerleri hakkında merak ettiğiniz her şeyi bana sorabilirsiniz.",
                isUser = false,
                timeString = "Az önce",
                quickQuestions = listOf(
                    "İhram yasakları ve cezaları nelerdir?",
                    "Tavafta okunacak dualar nelerdir?",
                    "Kâbe'de kaybolursam ne yapmalıyım?",
                    "Arafat vakfesi nasıl yapılır?"
                )
            )
        )

        // holySites and guide steps are fetched twice; selectedSite and activeRitualGuide start at
        // the first entry, or null when the list is empty.
        _uiState.update { it.copy(
            prayerTimes = HacRepository.getInitialPrayerTimes(),
            holySites = HacRepository.getHolySites(),
            selectedSite = HacRepository.getHolySites().firstOrNull(),
            ritualGuides = HacRepository.getGuideSteps(),
            activeRitualGuide = HacRepository.getGuideSteps().firstOrNull(),
            tasbihItems = HacRepository.getInitialTasbihItems(),
            aiMessages = initialAiMessages
        ) }
    }

    // ==========================================
    //  1. AUTHENTICATION & SYNC WORKFLOW
    // ==========================================
    private fun onAuthenticated(user: AppUser) {
        // Clear listeners from old user if any
        detachFirestoreListeners()

        // Role and agency are copied into the UI state before any listener starts, so each
        // callback sees the user it belongs to.
        _uiState.update {
            it.copy(
                isLoggedIn = true,
                isInitializing = false,
                authenticatedUser = user,
                currentRole = user.role,
                currentAgencyId = user.agencyId
            )
        }

        // Any role other than these two is treated as a pilgrim, which gets the own-profile and
        // family listeners instead of the pilgrim and invite-code lists.
        val isAdminOrAgency = user.role == "super_admin" || user.role == "agency_admin"
        // Super admins see every agency, everyone else only their own
        val queryAgencyId = if (user.role == "super_admin") null else user.agencyId

        // Listen to global Agencies list
        agenciesListener = FirebaseRepository.listenAgencies { agencies ->
            _uiState.update { it.copy(agenciesList = agencies) }
        }

        // Listen to Announcements of the user's agency
        announcementsListener = FirebaseRepository.listenAnnouncements(user.agencyId) { announcements ->
            _uiState.update { it.copy(announcements = announcements) }
        }

        // Listen to Panic Alerts
        panicAlertsListener = FirebaseRepository.listenPanicAlerts(user.agencyId) { alerts ->
            _uiState.update { current ->
                // Panic stays active only while this user's own alert is still unresolved
                current.copy(
                    panicAlertsList = alerts,
                    isPanicActive = current.isPanicActive && alerts.any { !it.isResolved && it.pilgrimUid == user.uid }
                )
            }
        }

        // Listen to the walkie-talkie messages of the user's agency
        if (user.agencyId.isNotBlank()) {
            // Walkie and logistics queries are keyed by agency, so they are skipped when the
            // agency id is blank.
            walkieMessagesListener = FirebaseRepository.listenWalkieMessages(user.agencyId) { msgs ->
                val formattedMessages = msgs.map { msg ->
                    msg.copy(isFromMe = msg.senderId == user.uid)
                }
                // isFromMe is worked out here from the sender id rather than trusted from the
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
            // Passing a null agency id here is how super admins get every agency's codes; any
            // other role is limited to its own agency.
            invitationCodesListener = FirebaseRepository.listenInvitationCodes(queryAgencyId) { codes ->
                _uiState.update { it.copy(invitationCodesList = codes) }
            }
        } else {
            // Pilgrim view: listen to the user's own profile
            myProfileListener = FirebaseRepository.listenMyPilgrimProfile(user.uid) { profile ->
                if (profile != null) {
                    // A missing profile (null) keeps the last known detail instead of clearing it.
                    _uiState.update { it.copy(pilgrimDetail = profile) }
                }
            }
        }

        notesListener = FirebaseRepository.listenNotes(user.uid) { notes ->
            _uiState.update { it.copy(notesList = notes) }
        }

        expensesListener = FirebaseRepository.listenExpenses(user.uid) { expenses ->
            _uiState.update { it.copy(expensesList = expenses) }
        }

        if (user.agencyId.isNotBlank()) {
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

        // Family messages and portal data are keyed by the user's own uid and are only attached
        // for the pilgrim role.
        if (!isAdminOrAgency) {
            // Listen to family messages and family portal data
            familyMessagesListener = FirebaseRepository.listenFamilyMessages(user.uid) { messages ->
                _uiState.update { it.copy(familyMessagesList = messages) }
            }

            familyPortalListener = FirebaseRepository.listenFamilyPortalData(user.uid) { familyData ->
                _uiState.update { it.copy(familyViewData = familyData) }
            }

            viewModelScope.launch {
                try {
                    // The inner launch is a separate child coroutine, so an exception thrown while
                    // collecting is not caught by this try; the try only covers starting the
                    // launch.
                    viewModelScope.launch {
                        MuhabbetChatService.getAkdahDailyMaxime().collect { maxime ->
                            _uiState.update { it.copy(akdahDailyMaxime = maxime) }
                        }
                    }
                } catch (e: Exception) {}
            }
        }
    }
}
