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
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HacViewModel(application: Application) : AndroidViewModel(application), TextToSpeech.OnInitListener {
    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    private var recordingFile: File? = null
    private var timerJob: Job? = null
    private var tts: TextToSpeech? = null

    fun generateNewFamilyToken() {
        // Does nothing when no user is signed in.
        val uid = _uiState.value.currentUser?.uid ?: return
        // The token is "sec_" plus the first six characters of a random UUID, and the link embeds
        // both the uid and this token.
        val randomToken = "sec_" + UUID.randomUUID().toString().take(6)
        val newLink = "https://app.family-portal.example/family/takip?uid=$uid&token=$randomToken"
        _uiState.update { state ->
            state.copy(
                currentHardcodedToastMessage = "Yeni g\u00fcvenli aile linki olu\u015fturuldu. Eski linkler ge\u00e7ersiz k\u0131l\u0131nd\u0131.",
                familyPortalData = state.familyPortalData.copy(
                    trackingLink = newLink,
                    secureToken = randomToken
                )
            )
        }
        persistFamilyPortalData()
        vibratePhone(150L)
    }

    fun toggleAlarm() {
        // Reads the flag before the update and reuses it, so the scheduler call below matches the
        // state just written.
        val nowActive = !_uiState.value.prayerTimes.isAlarmActive
        _uiState.update { state ->
            state.copy(prayerTimes = state.prayerTimes.copy(isAlarmActive = nowActive))
        }
        val context = getApplication<Application>().applicationContext
        if (nowActive) {
            // Schedules from the state after the update, using the current prayer times.
            PrayerAlarmScheduler.scheduleAll(context, _uiState.value.prayerTimes)
        } else {
            PrayerAlarmScheduler.cancelAll(context)
        }
    }

    fun toggleMute() {
        _uiState.update { state ->
            val muted = !state.isMuted
            if (muted) {
                stopSpeech()
            }
            state.copy(isMuted = muted)
        }
    }

    fun toggleFallDetection() {
        _uiState.update { state ->
            state.copy(isFallDetectionEnabled = !state.isFallDetectionEnabled)
        }
    }

    fun toggleCezbeMode() {
        _uiState.update { state ->
            state.copy(isCezbeModeEnabled = !state.isCezbeModeEnabled)
        }
    }

    private fun vibratePhone(milliseconds: Long) {
        try {
            val context = getApplication<Application>().applicationContext
            // On API 31 and up the vibrator comes from VibratorManager; older versions use the
            // single Vibrator service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                manager?.defaultVibrator?.vibrate(
                    VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // VibrationEffect exists only from API 26; below that only the duration overload
                // is available.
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
        // Cancels any earlier ticker first so two loops never write the countdown at the same
        // time.
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            var seconds = 6135
            while (true) {
                delay(1000L)
                // Stops at zero rather than going negative, so the display stays at 00:00:00 while
                // the loop keeps running until the job is cancelled.
                if (seconds > 0) {
                    seconds--
                }
                val h = seconds / 3600
                // Worked example: 3725 seconds gives h = 1, m = 125 / 60 = 2 and s = 5, shown as
                // 01:02:05.
                val m = seconds % 3600 / 60
                val s = seconds % 60
                val formatted = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s)
                _uiState.update { state ->
                    state.copy(prayerTimes = state.prayerTimes.copy(nextPrayerCountdown = formatted))
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        timerJob?.cancel()
        detachFirestoreListeners()
        tts?.stop()
        tts?.shutdown()
        mediaPlayer?.release()
        mediaPlayer = null
        // stop() can throw when the recorder is not recording; release() below still runs either
        // way.
        try {
            mediaRecorder?.stop()
        } catch (e: Exception) {
        }
        mediaRecorder?.release()
        mediaRecorder = null
        // The recording file is removed when the view model is cleared.
        recordingFile?.delete()
    }
}
