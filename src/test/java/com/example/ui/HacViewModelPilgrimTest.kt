/*
 * Tests the pilgrim side of the view model without UI: tasbih counting, wallet, SOS alerts, the AI
 * assistant, the family portal, walkie messages and holy sites. Tests sign in the demo pilgrim and
 * call view model methods. They then run idle() or waitFor before reading uiState. Notifications
 * are checked through Robolectric's NotificationManager shadow, held in a field the test methods
 * share. Tests that change agency switches through demoAgency set them back before they end.
 */
package com.example.ui

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.data.models.WalkieMessage
import com.example.ui.viewmodels.stopWalkieRecordingAndSend
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HacViewModelPilgrimTest {
    /**
     * The test application context, used for the notification service and for the cache directory
     * where a recording is written.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val notifications =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)


    @Test
    fun tasbihCountsPastTargetAndResets() {
        val vm = newViewModel()
        // Index 3 has a target of 100. 101 taps complete one loop (count back to 0, totalLoops 1)
        // and then leave a count of 1.
        vm.selectTasbihItem(3)
        repeat(101) { vm.incrementTasbih() }
        val item = vm.uiState.value.tasbihItems[3]
        assertEquals(100, item.targetCount)
        assertEquals(1, item.currentCount)
        assertEquals(1, item.totalLoops)
        // Only the selected item counts, so item 0 stays at 0.
        assertEquals(0, vm.uiState.value.tasbihItems[0].currentCount)
        // Reset clears the current count but keeps completed loops.
        vm.resetTasbih()
        assertEquals(0, vm.uiState.value.tasbihItems[3].currentCount)
        assertEquals(1, vm.uiState.value.tasbihItems[3].totalLoops)
    }

    @Test
    fun expenseAndNoteAddedHeardAndDeleted() {
        val vm = newViewModel()
        // While signed out, addExpense stores nothing.
        vm.addExpense("Hurma", 50.0, "Yemek")
        assertTrue(vm.uiState.value.expenses.isEmpty())

        vm.signInDemo("pilgrim@demo.example")
        vm.addExpense("Zemzem", 35.5, "Hediyelik")
        vm.addNote("Dua", "Annem için", true)
        idle()
        val expense = vm.uiState.value.expenses.single { it.title == "Zemzem" }
        assertEquals(35.5, expense.amountSar, 0.0)
        // The stored expense id must not carry the exp_ prefix.
        assertFalse(expense.id.startsWith("exp_"))
        val note = vm.uiState.value.notes.single { it.title == "Dua" }
        assertTrue(note.isDuaRequest)

        vm.deleteExpense(expense.id)
        vm.deleteNote(note.id)
        idle()
        assertTrue(vm.uiState.value.expenses.none { it.title == "Zemzem" })
        assertTrue(vm.uiState.value.notes.none { it.title == "Dua" })
    }

    @Test
    fun sosStoredWithNotificationResolvedOneAndAll() {
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        // Triggering stores an alert for uid pilgrim_786 and posts a notification whose title
        // starts with "ACİL DURUM".
        vm.triggerPanic()
        idle()
        assertTrue(vm.uiState.value.isPanicActive)
        assertTrue(notifications.allNotifications.any { shadowOf(it).contentTitle.startsWith("ACİL DURUM") })
        val first = vm.uiState.value.panicAlerts.first { it.pilgrimUid == "pilgrim_786" && !it.isResolved }

        // Resolving one alert by id marks that alert resolved.
        vm.resolveSpecificPanic(first.id)
        idle()
        assertTrue(vm.uiState.value.panicAlerts.single { it.id == first.id }.isResolved)
        // the pilgrim's own alert is closed, so the listener lifts the panic
        assertFalse(vm.uiState.value.isPanicActive)

        // Two triggers leave at least two open alerts. resolvePanic then closes every open one and
        // sets panicResolved.
        vm.triggerPanic()
        vm.triggerPanic()
        idle()
        assertTrue(vm.uiState.value.panicAlerts.count { !it.isResolved } >= 2)
        vm.resolvePanic()
        idle()
        assertFalse(vm.uiState.value.isPanicActive)
        assertTrue(vm.uiState.value.panicResolved)
        assertTrue(vm.uiState.value.panicAlerts.none { !it.isResolved })
    }

    @Test
    fun aiPromptAnsweredAndRefusedWhenAssistantOff() {
        demoAgency(ai = true)
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        // waitFor polls until loading ends, after which the last message is the answer.
        vm.sendAiMessage("Tavafta ne okunur?")
        waitFor { !vm.uiState.value.isAiLoading }
        assertTrue(vm.uiState.value.aiChatMessages.last().text.contains("Tavaf İbadeti"))

        // With the assistant off, the refusal is added at once. Right after sending, the chat
        // holds the user message and the refusal, and loading is already false.
        demoAgency(ai = false)
        vm.clearAiChat()
        vm.sendAiMessage("Tavafta ne okunur?")
        val chat = vm.uiState.value.aiChatMessages
        assertEquals(2, chat.size)
        assertTrue(chat[0].isUser)
        assertTrue(chat[1].text.contains("Yapay Zeka Danışman modülünü aktif etmemiştir"))
        assertFalse(vm.uiState.value.isAiLoading)
        demoAgency(ai = true)
    }

    @Test
    fun familyMessageStatusVideoCallAndToken() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The video window opens an hour after the current hour (at 23 it runs 0 to 1), so the
        // first call attempt is refused.
        demoAgency(videoStart = (hour + 1) % 24, videoEnd = (hour + 2) % 24)
        val vm = newViewModel().signInDemo("pilgrim@demo.example")

        // isDua marks the message as a dua request, and it is stored as sent by the pilgrim.
        vm.sendFamilyMessage("Dualarımdasınız", isDua = true)
        idle()
        val sent = vm.uiState.value.familyMessages.first { it.messageText == "Dualarımdasınız" }
        assertTrue(sent.isFromPilgrim && sent.isDuaRequest)

        vm.updateFamilyLiveStatus("Medine'ye vardık")
        idle()
        assertEquals("Medine'ye vardık", vm.uiState.value.familyPortalData.liveStatusMessage)

        // The refusal sets a feedback message beginning "Görüntülü arama sadece saat" and leaves
        // the call inactive.
        vm.startFamilyVideoCall()
        assertTrue(vm.uiState.value.feedbackMessage!!.startsWith("Görüntülü arama sadece saat"))
        assertFalse(vm.uiState.value.familyPortalData.isVideoCallActive)

        // With demoAgency's defaults the call starts, and a video-call notice is added to the
        // family messages.
        demoAgency()
        vm.startFamilyVideoCall()
        idle()
        assertTrue(vm.uiState.value.familyPortalData.isVideoCallActive)
        assertTrue(vm.uiState.value.familyMessages.any { it.isVideoCallNotice })
        vm.endFamilyVideoCall()
        idle()
        assertFalse(vm.uiState.value.familyPortalData.isVideoCallActive)

        // A new token must differ from the old one, and the web link must end with the uid and the
        // new token as query parameters.
        val oldToken = vm.uiState.value.familyPortalData.accessToken
        vm.generateNewFamilyToken()
        idle()
        val portal = vm.uiState.value.familyPortalData
        assertNotEquals(oldToken, portal.accessToken)
        assertTrue(portal.webLink.endsWith("uid=pilgrim_786&token=${portal.accessToken}"))
    }

    @Test
    fun walkieMessageFromRecordedFileHeardByAgency() {
        val vm = newViewModel().signInDemo("pilgrim@demo.example")
        // A three-byte file is written to the cache directory to be sent as the recording.
        val recording = File(context.cacheDir, "walkie_test.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // This top-level stopWalkieRecordingAndSend suspends and takes the file, agency and
        // message directly, so it runs under runBlocking.
        runBlocking {
            vm.stopWalkieRecordingAndSend(
                recording, "agency_bereket",
                WalkieMessage("w", "Hacı Ahmet Yılmaz", "Hacı", 4, "Az önce", senderId = "pilgrim_786")
            )
        }
        idle()
        // The source file must be gone after sending, and the stored message points at a file: URI
        // whose bytes equal the original three.
        assertFalse(recording.exists())
        val heard = vm.uiState.value.walkieMessages.first { it.senderName == "Hacı Ahmet Yılmaz" }
        // Sent with senderId pilgrim_786, the message is marked as the signed-in pilgrim's own.
        assertTrue(heard.isMine)
        assertTrue(heard.audioUrl.startsWith("file:"))
        assertEquals(listOf<Byte>(1, 2, 3), File(android.net.Uri.parse(heard.audioUrl).path!!).readBytes().toList())
    }

    @Test
    fun holySiteAddedThenImageAndTimeChanged() {
        val vm = newViewModel()
        val sites = vm.uiState.value.holySites.size
        // Empty Arabic name and visit date fall back to the name and "Belirlenecek". The site goes
        // first in the list, becomes selected and is flagged as custom.
        vm.addHolySite("Cin Mescidi", "", "", "Özet", "", "", "", "", "", "", "")
        val added = vm.uiState.value.holySites.first()
        assertEquals(sites + 1, vm.uiState.value.holySites.size)
        assertEquals(added, vm.uiState.value.selectedHolySite)
        assertTrue(added.isCustomAdded)
        assertEquals("Cin Mescidi", added.arabicName)
        assertEquals("Belirlenecek", added.visitDate)

        // An empty date leaves the stored date as it was, while the image URL and time are
        // replaced.
        vm.updateHolySiteImageAndSchedule(added.id, "https://example.com/cin.jpg", "", "10:30")
        val changed = vm.uiState.value.selectedHolySite!!
        assertEquals("https://example.com/cin.jpg", changed.imageUrl)
        assertEquals("Belirlenecek", changed.visitDate)
        assertEquals("10:30", changed.visitTime)
    }
}
