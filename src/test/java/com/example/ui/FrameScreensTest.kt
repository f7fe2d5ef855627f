/*
 * Checks the app frame (top bar, bottom bar, section hub dialog and panic overlay) plus the login,
 * home and settings screens through Compose UI tests on Robolectric. Components take plain values
 * from the state that rule.show passes and lambdas that forward to one view model method each. A
 * click can therefore be confirmed by reading vm.uiState.value afterward. Tests start from the
 * superadmin, agency or pilgrim demo account via signInDemo. The login test maps its demo role
 * buttons to the matching e-mail with the password 123456.
 */
package com.example.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.components.HacBottomBar
import com.example.ui.components.HacTopBar
import com.example.ui.components.JigsawHubDialog
import com.example.ui.components.PanicAlertOverlay
import com.example.ui.screens.AuthLoginScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.SettingsScreen
import com.example.ui.theme.AppThemeMode
import com.example.ui.viewmodels.AppNavTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FrameScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun topBarShowsTabAndUserAndReachesItsCallbacks() {
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        // Each top-bar callback wraps one view model call, so the assertions below check both the
        // button and the state change it causes.
        rule.show(vm) { HacTopBar(it, { tab -> vm.selectTab(tab) }, { vm.toggleMute() }, { mode -> vm.setTheme(mode) }, { vm.toggleHubMenu(true) }) }
        rule.onNodeWithText("Ana Sayfa").assertExists()
        rule.onNodeWithText("Osman Korkmaz").assertExists()

        // Muting swaps the button's description from "Sesi Kapat" to "Sesi Aç".
        rule.onNodeWithContentDescription("Sesi Kapat").performClick()
        assertTrue(vm.uiState.value.isMuted)
        rule.onNodeWithContentDescription("Sesi Aç").assertExists()

        // The theme menu opens from its icon, and "Zümrüt" maps to AppThemeMode.EMERALD_LIGHT.
        rule.onNodeWithContentDescription("Tema").performClick()
        rule.onNodeWithText("Zümrüt").performClick()
        assertEquals(AppThemeMode.EMERALD_LIGHT, vm.uiState.value.themeMode)

        // The settings icon switches the shown title to "Ayarlar".
        rule.onNodeWithContentDescription("Ayarlar").performClick()
        rule.onNodeWithText("Ayarlar").assertExists()
        rule.onNodeWithContentDescription("Tüm Bölümler").performClick()
        assertTrue(vm.uiState.value.isHubMenuOpen)
    }

    @Test
    fun bottomBarTabsHubPushToTalkAndSos() {
        val vm = newViewModel()
        rule.show(vm) {
            // The bar receives only activeTab from the state, so its selected tab follows uiState.
            HacBottomBar(it.activeTab, { tab -> vm.selectTab(tab) }, { vm.toggleHubMenu(true) },
                { vm.startWalkieRecording() }, { vm.stopWalkieRecordingAndSend() }, { vm.triggerPanic() })
        }
        // "Kutsal Mekanlar" maps to AppNavTab.MAP, and "Menü" opens the hub.
        rule.onNodeWithText("Kutsal Mekanlar").performClick()
        assertEquals(AppNavTab.MAP, vm.uiState.value.activeTab)
        rule.onNodeWithText("Menü").performClick()
        assertTrue(vm.uiState.value.isHubMenuOpen)

        // Recording is on while the finger is down and off once it lifts, so press and release are
        // separate touch events.
        rule.onNodeWithContentDescription("Bas Konuş").performTouchInput { down(center) }
        assertTrue(vm.uiState.value.isWalkieRecording)
        rule.onNodeWithContentDescription("Bas Konuş").performTouchInput { up() }
        assertFalse(vm.uiState.value.isWalkieRecording)

        // A plain click on SOS sets isPanicActive.
        rule.onNodeWithText("SOS").performClick()
        assertTrue(vm.uiState.value.isPanicActive)
    }

    @Test
    fun hubDialogOpensSelectsAndDismisses() {
        val vm = newViewModel()
        // The dialog shows only while isHubMenuOpen is true, so opening it through the view model
        // brings it into view.
        rule.show(vm) { JigsawHubDialog(it.isHubMenuOpen, it.activeTab, { vm.toggleHubMenu(false) }, { tab -> vm.selectTab(tab) }) }
        rule.onNodeWithText("TÜM BÖLÜMLER").assertDoesNotExist()
        vm.toggleHubMenu(true)
        rule.onNodeWithText("TÜM BÖLÜMLER").assertExists()
        // Picking a section both sets the tab and closes the dialog.
        rule.onNodeWithText("Duyurular").performClick()
        assertEquals(AppNavTab.ANNOUNCEMENTS, vm.uiState.value.activeTab)
        rule.onNodeWithText("TÜM BÖLÜMLER").assertDoesNotExist()

        vm.toggleHubMenu(true)
        // "Kapat" closes the dialog without choosing a section.
        rule.onNodeWithText("Kapat").performClick()
        assertFalse(vm.uiState.value.isHubMenuOpen)
    }

    @Test
    fun panicOverlayShowsWhileActiveAndEnds() {
        val vm = newViewModel()
        // The overlay's visibility follows isPanicActive, and ending it through its button sets
        // panicResolved.
        rule.show(vm) { PanicAlertOverlay(it.isPanicActive) { vm.resolvePanic() } }
        rule.onNodeWithText("ACİL DURUM ALARMI AKTİF").assertDoesNotExist()
        vm.triggerPanic()
        rule.onNodeWithText("ACİL DURUM ALARMI AKTİF").assertExists()
        rule.onNodeWithText("Güvendeyim · Alarmı Sonlandır").performClick()
        rule.onNodeWithText("ACİL DURUM ALARMI AKTİF").assertDoesNotExist()
        assertTrue(vm.uiState.value.panicResolved)
    }

    @Test
    fun authLoginRegisterAndDemo() {
        val vm = newViewModel()
        // Any role other than super_admin or agency_admin falls through to the pilgrim account.
        rule.show(vm) { state ->
            AuthLoginScreen(state, { email, pass -> vm.loginWithEmail(email, pass) },
                { email, pass, name, code, phone, passNo, room, blood ->
                    vm.registerUserWithInvitation(email, pass, name, code, phone, passNo, room, blood)
                }, { role ->
                    when (role) {
                        "super_admin" -> vm.loginWithEmail("superadmin@demo.example", "123456")
                        "agency_admin" -> vm.loginWithEmail("agency@demo.example", "123456")
                        else -> vm.loginWithEmail("pilgrim@demo.example", "123456")
                    }
                })
        }
        // A wrong password for an existing account shows the combined e-mail/password error.
        rule.onNodeWithText("E-posta").performTextInput("pilgrim@demo.example")
        rule.onNodeWithText("Şifre").performTextInput("999999")
        rule.onNodeWithText("Giriş").performClick()
        rule.onNodeWithText("Hatalı şifre veya e-posta!").assertExists()

        // After switching to registration, the expected error is that the e-mail is already in use
        // rather than a complaint about the unknown code.
        rule.onNodeWithText("Davet kodum var, kayıt olacağım").performClick()
        rule.onNodeWithText("Ad Soyad").performTextInput("Ali Veli")
        rule.onNodeWithText("Davet Kodu").performTextInput("YOK-KOD")
        // The "Kayıt Ol" button is brought into view by scrolling the scrollable container before
        // it is clicked.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Kayıt Ol"))
        rule.onNodeWithText("Kayıt Ol").performClick()
        idle()
        rule.onNodeWithText("Bu e-posta adresi zaten kullanılıyor").assertExists()

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Hacı"))
        // "Hacı" is the pilgrim demo button, so login succeeds with role "pilgrim".
        rule.onNodeWithText("Hacı").performClick()
        assertTrue(vm.uiState.value.isLoggedIn)
        assertEquals("pilgrim", vm.uiState.value.userRole)
    }

    @Test
    fun homeShowsTimesMaximAndReachesItsCallbacks() {
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        vm.onInit(TextToSpeech.SUCCESS)
        rule.show(vm) { HomeScreen(it, vm::selectTab, vm::toggleAlarm, vm::speakText) }
        rule.onNodeWithText("Osman Korkmaz").assertExists()
        // The next prayer and a time are checked from the demo data. The maxim is read from state,
        // so the check does not depend on which one was picked.
        rule.onNodeWithText("Sıradaki: İkindi").assertExists()
        rule.onNodeWithText("05:08").assertExists()
        rule.onNodeWithText(vm.uiState.value.akdahDailyMaxime).assertExists()

        // The first toggleable is the prayer alarm, which starts on; one click turns isAlarmActive
        // off.
        rule.onAllNodes(isToggleable()).onFirst().assertIsOn().performClick()
        assertFalse(vm.uiState.value.prayerTimes.isAlarmActive)
        // Reading the prayer time sets isSpeakingTTS after the onInit(SUCCESS) call above.
        rule.onNodeWithContentDescription("Vakti Oku").performClick()
        assertTrue(vm.uiState.value.isSpeakingTTS)
        // The "Rehber" shortcut opens AppNavTab.GUIDE.
        rule.onNodeWithText("Rehber").performClick()
        assertEquals(AppNavTab.GUIDE, vm.uiState.value.activeTab)

        // The next user, an admin, is greeted by the name the top bar shows.
        vm.logout()
        vm.signInDemo("superadmin@demo.example")
        rule.onNodeWithText("Hac Genel Koordinasyon").assertExists()
    }

    @Test
    fun settingsThemesSwitchesAndLogout() {
        // Signed in as the agency admin, the profile line shows the e-mail and the role joined by
        // " · ".
        val vm = newViewModel().signInDemo("agency@demo.example")
        rule.show(vm) {
            SettingsScreen(it, vm::setTheme, vm::toggleMute, vm::toggleAlarm, vm::toggleFallDetection, vm::toggleCezbeMode, vm::logout)
        }
        // "Gül Altın" maps to AppThemeMode.ROSE_GOLD.
        rule.onNodeWithText("Gül Altın").performClick()
        assertEquals(AppThemeMode.ROSE_GOLD, vm.uiState.value.themeMode)
        rule.onNodeWithText("agency@demo.example · agency_admin").assertExists()

        // Switches are addressed by position: 0 is mute (starts off), 2 is fall detection and 3 is
        // cezbe mode (both start on). Index 1 is left alone.
        val switches = rule.onAllNodes(isToggleable())
        switches[0].assertIsOff().performClick()
        switches[2].performClick()
        switches[3].performClick()
        assertTrue(vm.uiState.value.isMuted)
        assertFalse(vm.uiState.value.isFallDetectionEnabled)
        assertFalse(vm.uiState.value.isCezbeModeEnabled)

        // The logout button is scrolled into view first; logging out clears isLoggedIn.
        rule.onNodeWithText("Çıkış Yap").performScrollTo().performClick()
        assertFalse(vm.uiState.value.isLoggedIn)
    }
}
