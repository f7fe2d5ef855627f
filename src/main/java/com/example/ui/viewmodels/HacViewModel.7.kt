package com.example.ui.viewmodels

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.Agency
import com.example.data.models.ExpenseItem
import com.example.data.models.FamilyMessage
import com.example.data.models.GuideStep
import com.example.data.models.NoteItem
import java.util.Calendar
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    // Without an agency id (or for the super admin) every pilgrim is exported.
    fun exportPilgrimsAsCsv(agencyId: String? = null): String {
        val pilgrims = if (!agencyId.isNullOrBlank() && _uiState.value.userRole != "super_admin") {
            _uiState.value.pilgrimsList.filter { it.agencyId == agencyId }
        } else {
            _uiState.value.pilgrimsList
        }
        val sb = StringBuilder()
        sb.append("Ad Soyad;Pasaport No;Telefon;Mekke Oda;Medine Oda;Kan Grubu;Acente;Hacı No\n")
        for (profile in pilgrims) {
            sb.append("${profile.fullName};${profile.passportNo};${profile.emergencyPhone};${profile.roomMakkah};${profile.roomMadinah};${profile.bloodType};${profile.agencyName};${profile.hajjiId}\n")
        }
        return sb.toString()
    }

    fun incrementTasbih() {
        vibratePhone(35)
        _uiState.update { state ->
            val newTasbihList = state.tasbihItems.toMutableList()
            val activeIdx = state.activeTasbihIndex
            if (activeIdx in newTasbihList.indices) {
                val item = newTasbihList[activeIdx]
                val nextCount = item.currentCount + 1
                val nextLoops = if (nextCount >= item.targetCount) item.totalLoops + 1 else item.totalLoops
                val resetCount = if (nextCount >= item.targetCount) 0 else nextCount
                
                if (nextCount >= item.targetCount) {
                    vibratePhone(200)
                }
                newTasbihList[activeIdx] = item.copy(currentCount = resetCount, totalLoops = nextLoops)
            }
            state.copy(tasbihItems = newTasbihList)
        }
    }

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

    fun selectTasbihItem(index: Int) {
        _uiState.update { it.copy(activeTasbihIndex = index) }
    }

    fun selectGuideStep(step: GuideStep) {
        _uiState.update { it.copy(selectedGuideStep = step) }
    }

    fun addExpense(title: String, amountSar: Double, category: String) {
        val uid = _uiState.value.currentUser?.uid ?: return
        val newExp = ExpenseItem(
            id = "exp_${System.currentTimeMillis()}",
            title = title,
            amountSar = amountSar,
            category = category,
            date = "Bugün"
        )
        _uiState.update { it.copy(expenses = listOf(newExp) + it.expenses) }
        
        viewModelScope.launch {
            syncAddExpense(uid, newExp)
        }
    }

    fun deleteExpense(id: String) {
        _uiState.update { it.copy(expenses = it.expenses.filter { e -> e.id != id }) }
        viewModelScope.launch {
            syncDeleteExpense(id)
        }
    }

    fun addNote(title: String, content: String, isDuaRequest: Boolean) {
        val uid = _uiState.value.currentUser?.uid ?: return
        val newNote = NoteItem(
            id = "note_${System.currentTimeMillis()}",
            title = title,
            content = content,
            isDuaRequest = isDuaRequest,
            date = "Bugün"
        )
        _uiState.update { it.copy(notes = listOf(newNote) + it.notes) }
        
        viewModelScope.launch {
            syncAddNote(uid, newNote)
        }
    }

    fun deleteNote(id: String) {
        _uiState.update { it.copy(notes = it.notes.filter { n -> n.id != id }) }
        viewModelScope.launch {
            syncDeleteNote(id)
        }
    }

    fun sendFamilyMessage(text: String, isDua: Boolean = false) {
        if (text.isBlank()) return
        val uid = _uiState.value.currentUser?.uid ?: return
        val myName = _uiState.value.profile.fullName
        val newMsg = FamilyMessage(
            id = "fm_${System.currentTimeMillis()}",
            sender = "$myName (Siz)",
            receiver = "Hacı",
            text = text.trim(),
            time = "Az önce",
            isSentByMe = true,
            isDua = isDua,
            isVideoCallStart = false
        )
        _uiState.update { it.copy(familyMessages = listOf(newMsg) + it.familyMessages, infoMessage = "Aile web portalına mesajınız iletildi.") }
        
        viewModelScope.launch {
            syncFamilyMessage(uid, newMsg)
        }
        vibratePhone(100)
    }

    private fun persistFamilyPortalData() {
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

    fun updateFamilyLiveStatus(statusMessage: String) {
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(
                    statusMessage = statusMessage,
                    lastUpdated = "Şimdi güncellendi"
                ),
                infoMessage = "Ailenizin gördüğü durum güncellendi: $statusMessage"
            )
        }
        persistFamilyPortalData()
        vibratePhone(150)
    }

    private fun videoCallBlockedReason(agency: Agency?): String? {
        if (agency == null) return null
        if (!agency.isVideoCallEnabled) {
            return "Görüntülü arama şu an kapalı. Lütfen kafile yetkilinizle görüşün."
        }
        val start = agency.videoCallStartHour
        val end = agency.videoCallEndHour
        if (start == 0 && end == 24) return null

        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // When start > end the allowed window wraps past midnight.
        val blocked = if (start <= end) hour !in start until end else hour < start && hour >= end
        if (blocked) {
            return String.format("Görüntülü arama sadece saat %02d:00 - %02d:00 arasında açık. Lütfen o saatlerde tekrar deneyin.", start, end)
        }
        return null
    }

    fun startFamilyVideoCall() {
        val blockReason = videoCallBlockedReason(_uiState.value.currentAgency)
        if (blockReason != null) {
            _uiState.update { it.copy(infoMessage = blockReason) }
            speakText(blockReason)
            vibratePhone(150)
            return
        }

        val noticeMsg = FamilyMessage(
            id = "fm_call_${System.currentTimeMillis()}",
            sender = "${_uiState.value.profile.fullName} (Siz)",
            receiver = "Hacı",
            text = "📹 Canlı Görüntülü Arama Başlatıldı! Aile linkine tıklayarak hemen katılabilirsiniz.",
            time = "Şimdi",
            isSentByMe = true,
            isDua = false,
            isVideoCallStart = true
        )
        _uiState.update {
            it.copy(
                familyPortalData = it.familyPortalData.copy(isVideoCallActive = true),
                familyMessages = listOf(noticeMsg) + it.familyMessages,
                infoMessage = "Canlı görüntülü görüşme odası açıldı. Aileniz web linkinden bağlanabilir."
            )
        }
        val uid = _uiState.value.currentUser?.uid
        if (uid != null) {
            viewModelScope.launch {
                syncFamilyVideoCall(uid, noticeMsg)
            }
        }
        persistFamilyPortalData()
        vibratePhone(300)
    }

    fun endFamilyVideoCall() {
        _uiState.update { it.copy(familyPortalData = it.familyPortalData.copy(isVideoCallActive = false), infoMessage = "Görüntülü görüşme sonlandırıldı.") }
        persistFamilyPortalData()
    }
}
