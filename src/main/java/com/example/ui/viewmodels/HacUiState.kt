package com.example.ui.viewmodels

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
import com.example.data.models.PrayerTimesData
import com.example.data.models.TasbihItem
import com.example.data.models.TransferInfo
import com.example.data.models.VisaInfo
import com.example.data.models.WalkieMessage
import com.example.ui.theme.AppThemeMode

/**
 * Immutable snapshot of the whole screen state; change it only through copy() so observers see
 * each update as a new value. Both derived properties are getters, so they are recomputed on every
 * access and always reflect the current agencies and profile. currentAgency falls back to the
 * first agency when none matches profile.agencyId, which means a pilgrim with an unknown or blank
 * agency id sees the first agency's settings. It is null only when agencies is empty.
 * isCurrentAgencyAiEnabled treats a missing agency as AI enabled, so before agencies load the
 * assistant is shown as available. activeTasbihIndex defaults to 0 even while tasbihItems is
 * empty, so readers must check the bounds before indexing. sarToTryRate is a fixed default that
 * converts expense amounts, for example 100 SAR becomes 915 TL at 9.15.
 */
data class HacUiState(
    // Navigasyon ve Genel Yapı
    val activeTab: AppNavTab = AppNavTab.HOME,
    val themeMode: AppThemeMode = AppThemeMode.BLUE_NIGHT,
    
    // Namaz Vakitleri
    val prayerTimes: PrayerTimesData = PrayerTimesData(),
    
    // Dini Noktalar & Mekanlar
    val holySites: List<HolySite> = emptyList(),
    val selectedHolySite: HolySite? = null,
    
    // Rehber (Adım Adım/Checklist)
    val guideSteps: List<GuideStep> = emptyList(),
    val selectedGuideStep: GuideStep? = null,
    
    // Dijital Tespih
    val tasbihItems: List<TasbihItem> = emptyList(),
    val activeTasbihIndex: Int = 0,
    
    // Hacı Adayı Profili
    val profile: PilgrimProfile = PilgrimProfile(),
    
    // Duyurular & Telsiz
    val announcements: List<Announcement> = emptyList(),
    val walkieMessages: List<WalkieMessage> = emptyList(),
    val isWalkieRecording: Boolean = false,
    val activeWalkieChannel: String = "KAFİLE",
    
    // Harcama Takibi & Notlar
    val expenses: List<ExpenseItem> = emptyList(),
    val sarToTryRate: Double = 9.15, // Suudi Riyali - TL kuru
    val notes: List<NoteItem> = emptyList(),
    
    // Seyahat Bilgileri
    val flightInfo: FlightInfo = FlightInfo(),
    val hotelInfo: HotelInfo = HotelInfo(),
    val transferInfo: TransferInfo = TransferInfo(),
    val visaInfo: VisaInfo = VisaInfo(),
    
    // Acil Durum Alarmları / Panik Merkezi
    val isPanicActive: Boolean = false,
    val panicResolved: Boolean = false,
    val panicAlerts: List<PanicAlert> = emptyList(),
    
    // Sistem Ayarları ve Cihaz Durumu
    val isCezbeModeEnabled: Boolean = true, // Cezbe Modu
    val isSpeakingTTS: Boolean = false, // Sesli Okuma aktif mi?
    val isMuted: Boolean = false,       // Ses kapalı mı?
    val isFallDetectionEnabled: Boolean = true, // Düşme algılama
    val isUltraBatterySaverEnabled: Boolean = false, // Ultra Düşük Pil Modu
    val batteryPercent: Int = 88,
    val isHubMenuOpen: Boolean = false,
    val showAdminLoginModal: Boolean = false, // Admin Girişi Modal Durumu
    
    // KULLANICI VE GÜVENLİK
    val isLoggedIn: Boolean = false,
    val isAuthLoading: Boolean = false,
    val currentUser: AppUser? = null,
    val userRole: String = "pilgrim",
    
    // YÖNETİM PANELLERİ LİSTELERİ
    val agencies: List<Agency> = emptyList(),
    val invitationCodes: List<InvitationCode> = emptyList(),
    val pilgrimsList: List<PilgrimProfile> = emptyList(),
    
    // Seçili Admin Paneli Kurum
    val selectedAgencyId: String = "agency_bereket",
    
    // Geri Bildirim Mesajı
    val feedbackMessage: String? = null,
    
    // Yapay Zeka Asistanı
    val aiChatMessages: List<AiChatMessage> = emptyList(),
    val isAiLoading: Boolean = false,
    
    // AİLE VE KAFİLE ÖZELLİKLERİ
    val familyMessages: List<FamilyMessage> = emptyList(),
    val familyPortalData: FamilyPortalData = FamilyPortalData(),

    // Günün sözü (MuhabbetChatService)
    val akdahDailyMaxime: String = ""
) {
    /** Hacı adayının dahil olduğu acentayı, bulunamazsa ilk acentayı döndürür */
    val currentAgency: Agency?
        get() = agencies.find { it.id == profile.agencyId } ?: agencies.firstOrNull()
        
    /** Aktif acente AI özelliğini destekliyor mu kontrolü */
    val isCurrentAgencyAiEnabled: Boolean
        get() = currentAgency?.isAiAssistantEnabled ?: true
}
