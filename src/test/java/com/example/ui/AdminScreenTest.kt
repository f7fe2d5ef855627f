/*
 * Compose UI tests of AdminScreen wired to a real HacViewModel that is signed in as one of several
 * demo users. Each test acts on the screen and then checks the view model's uiState, so both the
 * rendered text and the state change are covered. The screen is a long scrolling list, so helpers
 * scroll to a node before typing or clicking. When several cards have the same controls,
 * inCardWith picks a switch or button by the card it sits in.
 */
package com.example.ui

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.screens.AdminScreen
import com.example.ui.viewmodels.HacViewModel
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class AdminScreenTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The view-model references must follow AdminScreen's parameter order, since they are passed
     * by position.
     */
    private fun showAdmin(vm: HacViewModel) = rule.show(vm) {
        AdminScreen(
            it, vm::addAnnouncement, vm::setUserRole, vm::resolvePanic, vm::resolveSpecificPanic, vm::createAgency,
            vm::toggleAgencyStatus, vm::toggleAgencyAiAssistant, vm::toggleAgencyWalkie, vm::selectAgency,
            vm::generateInvitationCode, vm::toggleInvitationCode, vm::deleteInvitationCode, vm::redeemInvitationCode,
            vm::addPilgrimDirect, vm::bulkImportPilgrims, vm::exportPilgrimsAsCsv, vm::removePilgrim, vm::clearFeedback,
            vm::speakText
        )
    }

    /** Nodes whose parent card shows [text], merged into it or below it. */
    private fun inCardWith(text: String) = hasParent(hasText(text, substring = true) or hasAnyDescendant(hasText(text)))

    /**
     * Scrolls first so the field is composed and on screen before text is typed.
     */
    private fun fill(label: String, text: String) {
        rule.scrollToText(label)
        rule.onNodeWithText(label).performTextInput(text)
    }

    private fun tap(text: String) {
        rule.scrollToText(text)
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun pilgrimSeesOnlyANotice() {
        // A view model with no demo sign-in must see only the restricted-panel notice and no admin
        // sections.
        showAdmin(newViewModel())
        rule.onNodeWithText("Bu panel yalnızca acente ve süper admin yöneticilerine açıktır.").assertExists()
        rule.onNodeWithText("Acenteler").assertDoesNotExist()
    }

    @Test
    fun agenciesCreatedToggledSelectedAndRoleSwitched() {
        val vm = newViewModel().signInDemo("superadmin@demo.example")
        showAdmin(vm)
        // A random suffix keeps the name unique, so single() finds exactly one agency even when
        // earlier runs left others behind.
        val name = "Mina Tur ${UUID.randomUUID().toString().take(4)}"
        fill("Acente Adı", name)
        fill("Kontenjan", "25")
        tap("Acenteyi Oluştur")
        val agency = vm.uiState.value.agencies.single { it.name == name }
        // A newly created agency becomes the selected one without a separate tap.
        assertEquals(agency.id, vm.uiState.value.selectedAgencyId)
        rule.scrollToText("'$name' acentesi başarıyla sisteme tanımlandı.")
        rule.onNodeWithContentDescription("Mesajı Kapat").performClick()
        assertEquals(null, vm.uiState.value.feedbackMessage)

        rule.scrollToText(name)
        rule.onNodeWithText("Kayıtlı: 0 / 25").assertExists()
        val switches = rule.onAllNodes(isToggleable() and inCardWith(name))
        // Clicks each of the first three switches of that card once; the check below expects all
        // three flags to be off afterwards.
        repeat(3) { switches[it].performScrollTo().performClick() }
        val toggled = vm.uiState.value.agencies.single { it.id == agency.id }
        assertFalse(toggled.isActive || toggled.isAiAssistantEnabled || toggled.isWalkieEnabled)

        // Selects another agency first, so the click on the card below has a visible effect on
        // selectedAgencyId.
        vm.selectAgency("agency_bereket")
        rule.onNodeWithText(name, substring = true).performScrollTo().performClick()
        assertEquals(agency.id, vm.uiState.value.selectedAgencyId)
        tap("Acente Yöneticisi")
        assertEquals("agency_admin", vm.uiState.value.userRole)
    }

    @Test
    fun radarReadsAndResolvesAlerts() {
        val pilgrim = newViewModel().signInDemo("pilgrim@demo.example")
        // onInit with SUCCESS marks text-to-speech as ready, so the read-aloud click reaches
        // ShadowTextToSpeech.
        val vm = newViewModel(signedOut = false).signInDemo("agency@demo.example").also { it.onInit(TextToSpeech.SUCCESS) }
        pilgrim.triggerPanic()
        idle()
        showAdmin(vm)
        rule.onNodeWithText("Canlı Radar").performClick()
        rule.onAllNodesWithText("AÇIK").onFirst().assertExists()
        rule.onAllNodes(hasContentDescription("Alarmı Oku")).onFirst().performClick()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText.startsWith("Acil durum: "))

        rule.onAllNodesWithText("Çözüldü Olarak İşaretle").onFirst().performClick()
        // At least one rather than exactly one, since the list may also hold other alerts.
        assertTrue(vm.uiState.value.panicAlerts.count { it.isResolved } >= 1)
        pilgrim.triggerPanic()
        // A second alarm from the pilgrim is cleared by resolving all at once, which must leave no
        // open alert.
        rule.onNodeWithText("Tümünü Çöz").performClick()
        assertTrue(vm.uiState.value.panicAlerts.none { !it.isResolved })
        rule.onNodeWithText("AÇIK").assertDoesNotExist()
    }

    @Test
    fun announcementPublishedAsUrgent() {
        val vm = newViewModel().signInDemo("agency@demo.example")
        showAdmin(vm)
        rule.onNodeWithText("Duyurular").performClick()
        val title = "Mina Hareketi ${UUID.randomUUID().toString().take(4)}"
        fill("Duyuru Başlığı", title)
        fill("Duyuru Metni", "Sabah 06:00")
        tap("Acil")
        tap("Duyuruyu Yayınla")
        // The Acil chip makes the published announcement's type "urgent".
        assertEquals("urgent", vm.uiState.value.announcements.first { it.title == title }.type)
        rule.scrollToText(title)
    }

    @Test
    fun invitationCodesPilgrimsImportExportAndRemove() {
        val vm = newViewModel().signInDemo("superadmin@demo.example")
        vm.createAgency("Arafat Tur", "", "", "", "", "Hilton", "Oberoi", 10)
        idle()
        showAdmin(vm)
        rule.onNodeWithText("Hacılar & Excel").performClick()
        // Four uppercase hex characters from a UUID make the code unique per run.
        val code = "ARF-${UUID.randomUUID().toString().take(4).uppercase()}"
        fill("Özel Kod", code)
        fill("Azami Kullanım", "1")
        tap("Davet Kodu Üret")
        rule.scrollToText(code)
        // The code's summary line shows 0 of 1 uses before any redeem.
        rule.onNodeWithText("Genel Mekke-Medine Kafilesi · 0/1 · 30.06.2026").assertExists()
        rule.onNode(isToggleable() and inCardWith(code)).performClick()
        assertFalse(vm.uiState.value.invitationCodes.single { it.code == code }.isActive)

        fill("Davet Kodu", code)
        fill("Ad Soyad", "Kodlu Hacı")
        tap("Kodu Kullan")
        // With the code inactive, redeeming fails and the failure message is shown.
        rule.onNodeWithText("Kayıt yapılamadı.").assertExists()
        rule.scrollToText("DAVET KODLARI · Arafat Tur")
        rule.onNode(isToggleable() and inCardWith(code)).performClick()
        // After the code is switched back on, the same redeem succeeds and sets the profile name.
        tap("Kodu Kullan")
        rule.onNodeWithText("Kayıt tamamlandı.").assertExists()
        assertEquals("Kodlu Hacı", vm.uiState.value.profile.fullName)
        rule.scrollToText("DAVET KODLARI · Arafat Tur")
        rule.onNodeWithContentDescription("Kodu Sil").performClick()
        assertTrue(vm.uiState.value.invitationCodes.none { it.code == code })

        fill("Hacı Ad Soyad", "Elle Eklenen")
        tap("Hacıyı Ekle")
        // The header row is not counted, and both ';' and '|' separate fields, so three lines
        // import two pilgrims.
        fill("Satırları yapıştırın", "Ad Soyad;Pasaport\nToplu Bir;U1\nToplu İki|U2")
        tap("İçe Aktar")
        rule.onNodeWithText("2 hacı aktarıldı.").assertExists()
        tap("CSV Dışa Aktar")
        // The pipe-separated row comes back in the CSV with semicolons.
        rule.onNodeWithText("Toplu İki;U2;", substring = true).assertExists()
        // A pilgrim added by hand takes the agency's Makkah hotel, given as Hilton when the agency
        // was created.
        assertTrue(vm.uiState.value.pilgrimsList.any { it.fullName == "Elle Eklenen" && it.hotelMakkah == "Hilton" })

        val removed = vm.uiState.value.pilgrimsList.first { it.fullName == "Toplu Bir" }
        rule.scrollToText("Toplu Bir")
        // Picks the delete button in that pilgrim's card alone, since every pilgrim card has one.
        rule.onNode(hasContentDescription("Hacıyı Sil") and inCardWith("Toplu Bir")).performClick()
        assertTrue(vm.uiState.value.pilgrimsList.none { it.uid == removed.uid })
    }
}
