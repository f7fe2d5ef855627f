package com.example.ui.viewmodels

import android.app.Application
import android.os.Build
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.models.HolySite
import com.example.data.models.WalkieMessage
import com.example.data.notifications.HacNotificationHelper
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {

    private var mediaPlayer: android.media.MediaPlayer? = null

    // Walkie-talkie ses kaydı için
    private var mediaRecorder: android.media.MediaRecorder? = null
    private var recordingFile: File? = null
    private var recordingStartedAt = 0L

    /** Mikrofondan ses kaydı başlatır. */
    fun startWalkieRecording() {
        val context = getApplication<Application>().applicationContext
        val file = File(context.cacheDir, "walkie_${System.currentTimeMillis()}.m4a")
        try {
            // From Android S onward the recorder is built with a context. The no-argument
            // constructor is deprecated there.
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                android.media.MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                android.media.MediaRecorder()
            }
            // MediaRecorder requires this order: source, format, encoder, output file, prepare,
            // start. Reordering these calls makes it throw.
            recorder.apply {
                setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
                setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The recorder and file are kept only once start() has succeeded. On failure the
            // recording flag stays false, so stopping later does nothing.
            mediaRecorder = recorder
            recordingFile = file
            recordingStartedAt = System.currentTimeMillis()
            vibratePhone(50)
            _uiState.update { it.copy(isWalkieRecording = true) }
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı başlatılamadı (mikrofon izni?)", e)
            _uiState.update {
                it.copy(errorMessage = "Mikrofon başlatılamadı. İzin verildiğinden emin olun.")
            }
        }
    }

    /** Kaydı bitirir, dosyayı yükler ve kanala gönderir. */
    fun stopWalkieRecordingAndSend() {
        // Without an active recording there is nothing to stop. This also makes repeated release
        // events harmless.
        if (!_uiState.value.isWalkieRecording) return
        val recorder = mediaRecorder
        val file = recordingFile
        // The fields are cleared before stop() is attempted, so a second call, or a failed stop,
        // can never stop or send the same recorder and file twice.
        mediaRecorder = null
        recordingFile = null
        vibratePhone(100)
        // Measured from the moment start() succeeded and floored to 1, so a tap shorter than a
        // second is still reported as one second. For example, 2.7 s gives 2.
        val durationSec = ((System.currentTimeMillis() - recordingStartedAt) / 1000)
            .toInt().coerceAtLeast(1)
        _uiState.update { it.copy(isWalkieRecording = false) }

        if (recorder != null && file != null) {
            try {
                recorder.stop()
                recorder.release()
            } catch (e: Exception) {
                android.util.Log.w("HacViewModel", "Telsiz kaydı durdurulamadı", e)
                file.delete()
                return
            }
            val channel = _uiState.value.activeWalkieChannel
            val actualRole = when {
                _uiState.value.userRole == "super_admin" -> "Süper Admin"
                _uiState.value.userRole == "agency_admin" -> "Acente Yöneticisi"
                _uiState.value.profile.isLeader -> "Kafile Başkanı"
                else -> "Hacı"
            }
            val agencyId = _uiState.value.profile.agencyId
            // Without a signed-in user, nothing is sent and no notification is shown.
            val uid = _uiState.value.currentUser?.uid ?: return
            val sentMessage = WalkieMessage(
                id = "walkie_${System.currentTimeMillis()}",
                senderName = _uiState.value.profile.fullName,
                senderRole = actualRole,
                durationSeconds = durationSec,
                timestampDesc = "Az önce",
                isSentByMe = true,
                channelType = channel,
                agencyId = agencyId,
                authorId = uid
            )
            viewModelScope.launch {
                // A failed upload does not cancel sending. The message still goes out with a null
                // audioUrl. The finally block removes the cached file whether or not the upload
                // worked.
                val audioUrl = try {
                    AgencyRepository.uploadWalkieAudio(file, agencyId)
                } catch (e: Exception) {
                    android.util.Log.w("HacViewModel", "Telsiz sesi yüklenemedi", e)
                    null
                } finally {
                    file.delete()
                }
                AgencyRepository.sendWalkieMessage(sentMessage.copy(audioUrl = audioUrl))
            }
            HacNotificationHelper.showWalkieNotification(
                getApplication<Application>().applicationContext,
                _uiState.value.profile.fullName,
                actualRole,
                channel
            )
        }
    }

    fun selectWalkieChannel(channel: String) {
        _uiState.update { it.copy(activeWalkieChannel = channel) }
    }

    /** Gönderilmiş bir telsiz ses mesajını oynatır. */
    fun playWalkieAudio(audioUrl: String) {
        if (audioUrl.isBlank()) return
        // Any earlier playback is released first, so only one player is active at a time.
        mediaPlayer?.release()
        mediaPlayer = null
        try {
            val player = android.media.MediaPlayer()
            player.setDataSource(audioUrl)
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener {
                it.release()
                // The identity check keeps the callback of an older player from clearing a newer
                // one that a later call has already stored.
                if (mediaPlayer === it) mediaPlayer = null
            }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                if (mediaPlayer === mp) mediaPlayer = null
                // Returning true marks the error as handled, so the completion listener is not
                // called on a player that is already released.
                true
            }
            player.prepareAsync()
            // The player is stored only after prepareAsync() returns without throwing. If setup
            // fails, mediaPlayer stays null.
            mediaPlayer = player
        } catch (e: Exception) {
            android.util.Log.w("HacViewModel", "Telsiz kaydı oynatılamadı", e)
        }
    }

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
        val id = "site_${System.currentTimeMillis()}"
        // Koordinatlar Mekke çevresinde rastgele üretilir
        val lat = 21.4225 + (Math.random() - 0.5) * 0.05
        val lng = 39.8262 + (Math.random() - 0.5) * 0.05
        // Both bounds are inclusive, so the value falls in 1000..15000.
        val duration = (1000..15000).random()
        val resolvedImageUrl = imageUrl.ifBlank {
            "https://images.unsplash.com/photo-1591604129939-f1efa4d9f7fa?auto=format&fit=crop&w=800&q=80"
        }
        val newSite = HolySite(
            id = id,
            name = name,
            arabicName = if (arabicName.isBlank()) name else arabicName,
            category = category.ifBlank { "Mekke-i Mükerreme" },
            latitude = lat,
            longitude = lng,
            walkingDurationMins = duration,
            summary = summary,
            detailedStory = story.ifBlank { summary },
            associatedDuaArabic = duaArabic.ifBlank { "رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً" },
            associatedDuaTransliteration = duaTranslit.ifBlank { "Rabbenâ âtinâ..." },
            associatedDuaMeaning = duaMeaning.ifBlank { "Rabbimiz bizi bağışla..." },
            imageUrl = resolvedImageUrl,
            visitDate = visitDate.ifBlank { "Belirlenecek" },
            visitTime = visitTime.ifBlank { "09:00" },
            isCustom = true,
            agencyId = _uiState.value.selectedAgencyId
        )

        // The new site is put at the front of the list and becomes the selection at once.
        _uiState.update { state ->
            state.copy(
                holySites = listOf(newSite) + state.holySites,
                selectedHolySite = newSite,
                errorMessage = "'$name' ziyaret yeri ve fotoğrafı başarıyla eklendi."
            )
        }
        
        speakText("$name ziyaret noktası programa eklendi.")
    }

    fun resolveSpecificPanic(alertId: String) {
        resolveSpecificPanicAlert(alertId)
    }

    /** Bir ziyaret yerinin fotoğrafını güncelle. */
    fun updateHolySiteImage(siteId: String, newImageUrl: String) {
        // Empty date and time keep the stored values, so only the image changes.
        updateHolySiteImageAndSchedule(siteId, newImageUrl, "", "")
    }

    /** Fotoğraf + ziyaret tarihi + saati güncelle; boş değerler mevcut olanı korur. */
    fun updateHolySiteImageAndSchedule(siteId: String, newImageUrl: String, visitDate: String, visitTime: String) {
        _uiState.update { state ->
            val updated = state.holySites.map {
                if (it.id == siteId) {
                    it.copy(
                        imageUrl = newImageUrl.ifBlank { it.imageUrl },
                        visitDate = visitDate.ifBlank { it.visitDate },
                        visitTime = visitTime.ifBlank { it.visitTime }
                    )
                } else it
            }
            state.copy(
                holySites = updated,
                selectedHolySite = updated.find { it.id == siteId } ?: state.selectedHolySite,
                errorMessage = "Ziyaret yeri fotoğrafı ve tarihi güncellendi."
            )
        }
    }

    /** Ziyaret yerini listeden tamamen sil; seçim kalan ilk yere geçer. */
    fun deleteHolySite(siteId: String) {
        _uiState.update { state ->
            val remaining = state.holySites.filterNot { it.id == siteId }
            state.copy(
                holySites = remaining,
                selectedHolySite = remaining.firstOrNull(),
            )
        }
    }

    fun sendAiMessage(prompt: String) {
        sendAiPrompt(prompt)
    }

    fun clearAiChat() {
        resetAiChat()
    }

    fun resetAiChat() {
        _uiState.update { it.copy(aiErrorMessage = null, chatMessages = emptyList()) }
    }
}
