/*
 * Drives four communication screens (AI chat, walkie-talkie, wallet and notes, family portal)
 * through Compose UI tests under Robolectric. Each screen is wired straight to a view model's
 * method references, so a tap can be checked against the resulting uiState. Each test builds its
 * own view model with newViewModel and renders one screen with rule.show. It then alternates user
 * actions with assertions on both the visible text and vm.uiState.value. Agency switches are
 * changed mid-test through demoAgency, messages are written directly through FirebaseRepository,
 * and spoken text is read back from Robolectric's TextToSpeech shadow.
 */
package com.example.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.WalkieMessage
import com.example.data.repository.FirebaseRepository
import com.example.ui.screens.FamilyPortalScreen
import com.example.ui.screens.GeminiAiScreen
import com.example.ui.screens.WalkieTalkieScreen
import com.example.ui.screens.WalletNotesScreen
import java.util.Calendar
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class CommsScreensTest {
    @get:Rule
    val rule = createComposeRule()


    /**
     * Returns the text last passed to speak on the most recently created TextToSpeech instance,
     * read through its Robolectric shadow.
     */
    private fun lastSpoken(): String = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    @Test
    fun aiChatSuggestionsSendSpeakAndClear() {
        demoAgency()
        // Reports a successful speech engine start to the view model directly; the spoken-text
        // check after "Cevabı Oku" relies on it.
        val vm = newViewModel().signInDemo("pilgrim@demo.example").also { it.onInit(TextToSpeech.SUCCESS) }
        rule.show(vm) { GeminiAiScreen(it, vm::sendAiMessage, vm::clearAiChat, vm::speakText) }
        // Tapping a suggestion sends it as a question. The wait polls for up to 5 seconds, calling
        // idle() on each check, until the loading flag drops.
        rule.onNodeWithText("Tavafta okunacak dualar nelerdir?").performClick()
        rule.waitUntil(5_000) { idle(); !vm.uiState.value.isAiLoading }
        rule.onNodeWithText("Tavaf İbadeti", substring = true).assertExists()
        // The answer is expected to reach the screen without markdown bold markers.
        rule.onNodeWithText("**", substring = true).assertDoesNotExist()

        rule.onNodeWithText("Sorunuzu yazın").performTextInput("Arafat vakfesi nasıl yapılır?")
        rule.onNodeWithContentDescription("Gönder").performClick()
        // Waits on the content of the last chat message rather than the loading flag, because that
        // answer is the one spoken next.
        rule.waitUntil(5_000) { idle(); vm.uiState.value.aiChatMessages.last().text.contains("Arafat Vakfesi") }
        // onLast picks the newest answer's read button, and scrolling first brings it on screen
        // before the click.
        rule.onAllNodesWithContentDescription("Cevabı Oku").onLast().performScrollTo().performClick()
        assertTrue(lastSpoken().contains("Arafat Vakfesi"))

        // Clearing must both empty aiChatMessages and remove the typed question from the screen.
        rule.onNodeWithText("Sohbeti Temizle").performClick()
        assertTrue(vm.uiState.value.aiChatMessages.isEmpty())
        rule.onNodeWithText("Arafat vakfesi nasıl yapılır?").assertDoesNotExist()
    }

    @Test
    fun walkieChannelsPushToTalkMessagesAndDisabledNotice() {
        demoAgency()
        val vm = newViewModel()
        var played = ""
        rule.show(vm) {
            WalkieTalkieScreen(it, vm::startWalkieRecording, vm::stopWalkieRecordingAndSend, vm::selectWalkieChannel, vm::speakText) { url ->
                played = url
                vm.playWalkieAudio(url)
            }
        }
        // Press and release are sent as separate touch events because recording runs only while
        // the button is held; the recording banner must show between them.
        rule.onNodeWithContentDescription("Bas Konuş").performTouchInput { down(center) }
        rule.onNodeWithText("Kayıt yapılıyor… bırakınca gönderilir").assertExists()
        rule.onNodeWithContentDescription("Bas Konuş").performTouchInput { up() }
        assertFalse(vm.uiState.value.isWalkieRecording)

        // A random four-character suffix keeps this sender distinct from messages left by earlier
        // runs, so onNodeWithText matches a single node.
        val sender = "Rehber ${UUID.randomUUID().toString().take(4)}"
        // The message is written straight to the repository before sign-in; the assertions after
        // signInDemo check that the screen then lists it for agency_bereket.
        runBlocking {
            FirebaseRepository.createWalkieMessage("agency_bereket", WalkieMessage("", sender, "Grup Rehberi", 7, "Az önce"), "file:/tmp/rehber.m4a")
        }
        vm.signInDemo("pilgrim@demo.example")
        rule.onNodeWithText(sender).assertExists()
        // The meta line joins role, duration in seconds and time with " · ": here "Grup Rehberi",
        // 7 and "Az önce".
        rule.onNodeWithText("Grup Rehberi · 7 sn · Az önce").assertExists()
        rule.onAllNodesWithContentDescription("Dinle").onFirst().performClick()
        // The listen button hands the stored audio URL to the play callback unchanged.
        assertEquals("file:/tmp/rehber.m4a", played)

        // After switching to the private channel the group message is no longer listed, so only
        // the active channel's messages are shown.
        rule.onNodeWithText("Rehber Özel").performClick()
        assertEquals("REHBER_OZEL", vm.uiState.value.activeWalkieChannel)
        rule.onNodeWithText(sender).assertDoesNotExist()

        // With walkie off for the agency, the notice replaces the push-to-talk button. The closing
        // demoAgency() call returns to its default settings.
        demoAgency(walkie = false)
        rule.onNodeWithText("Telsiz bu acente için kapalı. Kafile yetkilinizle görüşün.").assertExists()
        rule.onNodeWithContentDescription("Bas Konuş").assertDoesNotExist()
        demoAgency()
    }

    @Test
    fun walletExpensesAndNotes() {
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        rule.show(vm) { WalletNotesScreen(it, vm::addExpense, vm::deleteExpense, vm::addNote, vm::deleteNote) }
        rule.onNodeWithText("Açıklama").performTextInput("Hurma")
        // A non-numeric amount keeps the save button disabled; replacing it with "50" enables it.
        rule.onNodeWithText("Tutar (SAR)").performTextInput("elli")
        rule.onNodeWithText("Harcamayı Kaydet").assertIsNotEnabled()
        rule.onNodeWithText("Tutar (SAR)").performTextReplacement("50")
        rule.onNodeWithText("Ulaşım").performClick()
        rule.onNodeWithText("Harcamayı Kaydet").performClick()
        val expense = vm.uiState.value.expenses.single { it.title == "Hurma" }
        assertEquals(50.0, expense.amountSar, 0.0)
        assertEquals("Ulaşım", expense.category)
        // The conversion line implies 9.15 TL per SAR: 50 × 9.15 = 457.50, shown with two
        // decimals.
        rule.onNodeWithText("50.00 SAR").assertExists()
        rule.onNodeWithText("≈ 457.50 TL").assertExists()

        // The delete control is located as the clickable node sharing a parent with the "Hurma"
        // title.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Hurma"))).performClick()
        assertTrue(vm.uiState.value.expenses.none { it.title == "Hurma" })

        rule.scrollToText("NOT EKLE")
        rule.onNodeWithText("Başlık").performScrollTo().performTextInput("Annem için")
        // The last toggleable node on the screen is taken as the dua-request switch of the note
        // form.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        rule.onNodeWithText("Notu Kaydet").performScrollTo().performClick()
        assertTrue(vm.uiState.value.notes.single { it.title == "Annem için" }.isDuaRequest)
        // A dua note is listed with a "🤲 DUA · " prefix before its title.
        rule.scrollToText("🤲 DUA · Annem için")
        rule.onNodeWithContentDescription("Notu Sil").performClick()
        assertTrue(vm.uiState.value.notes.none { it.title == "Annem için" })
    }

    @Test
    fun familyPortalLinkStatusVideoAndMessages() {
        // The video window starts one hour after the current hour and ends two after, wrapping at
        // 24 (at 23 it is 0 to 1). A call started now is therefore refused, as the later assertion
        // expects.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        demoAgency(videoStart = (hour + 1) % 24, videoEnd = (hour + 2) % 24)
        val vm = newViewModel().signInDemo("pilgrim@demo.example").also { it.onInit(TextToSpeech.SUCCESS) }
        rule.show(vm) {
            FamilyPortalScreen(it, vm::sendFamilyMessage, vm::updateFamilyLiveStatus, vm::startFamilyVideoCall,
                vm::endFamilyVideoCall, vm::generateNewFamilyToken, vm::speakText)
        }
        // The current token is captured so the check after "Yeni Link Oluştur" can prove it
        // changed.
        val token = vm.uiState.value.familyPortalData.accessToken
        rule.onNodeWithText("Güvenlik anahtarı: $token").assertExists()
        rule.onNodeWithText("Yeni Link Oluştur").performClick()
        rule.onNodeWithText("Güvenlik anahtarı: $token").assertDoesNotExist()

        rule.onNodeWithText("Yeni durum").performTextInput("Otelde dinleniyor")
        rule.onNodeWithText("Durumu Güncelle").performClick()
        // After an update the status line reads "Şimdi güncellendi" as its timestamp.
        rule.onNodeWithText("Son güncelleme: Şimdi güncellendi").assertExists()

        rule.onNodeWithText("Görüntülü Arama Başlat").performScrollTo().performClick()
        rule.onNodeWithText("Görüntülü arama sadece saat", substring = true).assertExists()
        // Resetting to demoAgency's defaults gives video hours under which the second start is
        // accepted.
        demoAgency()
        rule.onNodeWithText("Görüntülü Arama Başlat").performScrollTo().performClick()
        rule.onNodeWithText("Görüşmeyi Bitir").performScrollTo().performClick()
        assertFalse(vm.uiState.value.familyPortalData.isVideoCallActive)

        rule.onNodeWithText("Mesajınız").performScrollTo().performTextInput("Bize dua et")
        rule.onNodeWithText("Gönder").performScrollTo().performClick()
        rule.scrollToText("Bize dua et")
        assertTrue(vm.uiState.value.familyMessages.any { it.messageText == "Bize dua et" && it.isFromPilgrim })
        // The spoken text is expected to be the pilgrim's name, "(Siz)", a colon and the message.
        rule.onAllNodesWithContentDescription("Mesajı Oku").onFirst().performClick()
        assertEquals("Osman Korkmaz (Siz): Bize dua et", lastSpoken())
    }
}
